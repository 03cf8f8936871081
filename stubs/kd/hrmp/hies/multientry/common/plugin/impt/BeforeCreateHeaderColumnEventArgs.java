// Stand-in for the host platform: the template header about to be written, entry by entry.
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.LinkedHashMap;
import java.util.List;

import kd.hr.hies.common.dto.KeyValue;

public class BeforeCreateHeaderColumnEventArgs {

    private final LinkedHashMap<String, List<KeyValue>> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(LinkedHashMap<String, List<KeyValue>> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    /** The live header: entry key → columns; changes here change what is written. */
    public LinkedHashMap<String, List<KeyValue>> getHeaderWriterFormats() {
        return headerWriterFormats;
    }
}
