// Stand-in for the host platform: base of a custom row validator of the entry import.
package kd.hrmp.hies.multientry.common.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class EntryCustomValidator {

    /**
     * Checks one imported row (column key → cell value; the row may be changed, e.g. to fill id
     * columns) and adds one message per problem to errors.
     */
    public abstract void validateRow(Map<String, Object> row, List<String> errors);

    /** Runs validateRow on every row in order; the result holds each row's messages (empty when fine). */
    public List<List<String>> validateRows(List<Map<String, Object>> rows) {
        List<List<String>> errors = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            List<String> rowErrors = new ArrayList<>();
            validateRow(row, rowErrors);
            errors.add(rowErrors);
        }
        return errors;
    }
}
