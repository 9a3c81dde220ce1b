package eu.obsavo.datahandler;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.ExampleTable;
import com.rapidminer.operator.Operator;

import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.exception.HiveTableException;

import java.util.Arrays;

/** An example set backed by a Hive table, holding the rows read of it. */
public class HadoopExampleSet extends ExampleSet {

    private static final long serialVersionUID = 1L;

    public HadoopExampleSet(ExampleTable rows) {
        super(rows);
    }

    /** The table's rows in memory: at most the sample size of them, or all when asked for all. */
    public ExampleTable getExampleTable(Operator operator, HiveHandler hiveHandler, int sampleSize, boolean allRows) throws HiveTableException {
        ExampleTable table = new ExampleTable(Arrays.asList(getExampleTable().getAttributes()));
        for (int i = 0; i < size() && (allRows || i < sampleSize); i++) {
            table.addDataRow(getExampleTable().getDataRow(i));
        }
        return table;
    }
}
