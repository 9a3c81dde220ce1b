package eu.obsavo;

import com.rapidminer.operator.Operator;

import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.exception.NestNotFoundException;

/** Finds the nest that an operator works inside. */
public final class ObsavoOperator {

    private ObsavoOperator() {
    }

    public static boolean isInsideObsavoNest(Operator operator) {
        try {
            checkObsavoNest(operator);
            return true;
        } catch (NestNotFoundException e) {
            return false;
        }
    }

    /** The innermost nest enclosing the operator. */
    public static ObsavoNest checkObsavoNest(Operator operator) throws NestNotFoundException {
        for (Operator enclosing = operator; enclosing.getExecutionUnit() != null; ) {
            enclosing = enclosing.getExecutionUnit().getEnclosingOperator();
            if (enclosing instanceof ObsavoNest) {
                return (ObsavoNest) enclosing;
            }
        }
        throw new NestNotFoundException(operator.getName() + " is not inside an Obsavo nest");
    }

    /** The context of the enclosing nest; the operator must be inside one. */
    public static HadoopContext getHadoopContext(Operator operator) {
        try {
            return checkObsavoNest(operator).getHadoopContext();
        } catch (NestNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
