// Stand-in for the host platform: one header column of an import template (key, header text, position).
package kd.hr.hies.common.dto;

public class KeyValue {

    private final String key;

    private Object value;

    private int seq;

    public KeyValue(String key, Object value, int seq) {
        this.key = key;
        this.value = value;
        this.seq = seq;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        return seq + ":" + key + "=" + value;
    }
}
