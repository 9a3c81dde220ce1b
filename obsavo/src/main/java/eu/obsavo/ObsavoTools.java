/*
 * Makes an in-memory example set from a table and gives it the special roles of a Hive-backed
 * example set.
 */
package eu.obsavo;

import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.ExampleTable;

import eu.obsavo.datahandler.HadoopExampleSet;

import java.util.Iterator;

public final class ObsavoTools {

    private ObsavoTools() {
    }

    /** An example set in memory over the table, with the special roles of the Hive-backed set. */
    public static ExampleSet createMemoryExampleSet(ExampleTable table, HadoopExampleSet hadoopExampleSet) {
        ExampleSet memory = table.createExampleSet();
        // Roles are matched by attribute name: each special attribute of the Hive set gives its
        // role name to the memory set's attribute that has the same name.
        for (Iterator<AttributeRole> roles = hadoopExampleSet.getAttributes().specialAttributes(); roles.hasNext(); ) {
            AttributeRole role = roles.next();
            memory.getAttributes().setSpecialAttribute(memory.getAttributes().get(role.getAttribute().getName()), role.getSpecialName());
        }
        return memory;
    }
}
