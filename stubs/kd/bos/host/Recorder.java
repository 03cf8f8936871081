// Stand-in for the host platform: the record of messages, workflow and activity calls, and code-rule numbers.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Recorder {

    /** One message sent (or, with dismissed true, one message dismissed). */
    public static final class Message {

        public final Long billId;

        public final String template;

        public final List<Long> receivers;

        private final Map<String, Object> params;

        public final String url;

        public final boolean dismissed;

        public Message(Long billId, String template, List<Long> receivers, Map<String, Object> params, String url,
                boolean dismissed) {
            this.billId = billId;
            this.template = template;
            this.receivers = receivers == null ? Collections.emptyList() : new ArrayList<>(receivers);
            this.params = params == null ? Collections.emptyMap() : new LinkedHashMap<>(params);
            this.url = url;
            this.dismissed = dismissed;
        }

        @Override
        public String toString() {
            return (dismissed ? "dismiss " : "send ") + template + " bill=" + billId
                    + (dismissed ? "" : " to=" + receivers + " params=" + params + (url == null ? "" : " url=" + url));
        }
    }

    /** One call of a host service: method name and arguments. */
    public static final class Call {

        private final String method;

        private final List<Object> args;

        private Call(String method, Object... args) {
            this.method = method;
            this.args = new ArrayList<>(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    private static final List<Message> MESSAGES = new ArrayList<>();

    private static final List<Call> WORKFLOW = new ArrayList<>();

    private static final List<Call> ACTIVITY = new ArrayList<>();

    private static final Map<String, Integer> NUMBERS = new HashMap<>();

    private Recorder() {
    }

    public static synchronized void message(Message message) {
        MESSAGES.add(message);
    }

    public static synchronized void workflow(String method, Object... args) {
        WORKFLOW.add(new Call(method, args));
    }

    public static synchronized void activity(String method, Object... args) {
        ACTIVITY.add(new Call(method, args));
    }

    /** The next sequential number (1, 2, ...) of an entity's code rule. */
    public static synchronized int nextNumber(String entity) {
        return NUMBERS.merge(entity, 1, Integer::sum);
    }

    /** Copies, in the order recorded. */
    public static synchronized List<Message> messages() {
        return new ArrayList<>(MESSAGES);
    }

    public static synchronized List<Call> workflowCalls() {
        return new ArrayList<>(WORKFLOW);
    }

    public static synchronized List<Call> activityCalls() {
        return new ArrayList<>(ACTIVITY);
    }

    /** Forgets everything recorded, code-rule numbers included. */
    public static synchronized void clear() {
        MESSAGES.clear();
        WORKFLOW.clear();
        ACTIVITY.clear();
        NUMBERS.clear();
    }
}
