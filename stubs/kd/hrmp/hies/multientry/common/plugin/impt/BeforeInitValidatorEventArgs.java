// Stand-in for the host platform: the row validators of the entry import, by slot.
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.EnumMap;
import java.util.Map;

import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.validator.EntryCustomValidator;

public class BeforeInitValidatorEventArgs {

    private final Map<EntryValidatorEnum, EntryCustomValidator> validators = new EnumMap<>(EntryValidatorEnum.class);

    public void setValidator(EntryValidatorEnum slot, EntryCustomValidator validator) {
        validators.put(slot, validator);
    }

    public EntryCustomValidator getValidator(EntryValidatorEnum slot) {
        return validators.get(slot);
    }
}
