// Stand-in for the host platform: template messages; every send and dismissal is recorded.
package kd.tdc.tdcs.bussiness.infrastructure.client.message.service;

import java.util.List;
import java.util.Map;

import kd.bos.host.Recorder;

public interface IMessageService {

    static IMessageService getInstance() {
        return new Recorded();
    }

    void sendMessage(long billId, String template, List<Long> userIds, Map<String, Object> urlParams);

    void sendMessage(Long billId, String template, List<Long> userIds, Map<String, Object> urlParams, String url);

    void dismissMessage(long billId, String template);

    /** The stand-in: records into Recorder.messages(). */
    final class Recorded implements IMessageService {

        @Override
        public void sendMessage(long billId, String template, List<Long> userIds, Map<String, Object> urlParams) {
            Recorder.message(new Recorder.Message(billId, template, userIds, urlParams, null, false));
        }

        @Override
        public void sendMessage(Long billId, String template, List<Long> userIds, Map<String, Object> urlParams,
                String url) {
            Recorder.message(new Recorder.Message(billId, template, userIds, urlParams, url, false));
        }

        @Override
        public void dismissMessage(long billId, String template) {
            Recorder.message(new Recorder.Message(billId, template, null, null, null, true));
        }
    }
}
