// Stand-in for the host platform: collects the validators of an operation run.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class AddValidatorsEventArgs {

    private final List<HRDataBaseValidator> validators = new ArrayList<>();

    public void addValidator(HRDataBaseValidator validator) {
        validators.add(validator);
    }

    /** The validators in the order they were added (read by the engine). */
    public List<HRDataBaseValidator> getValidators() {
        return validators;
    }
}
