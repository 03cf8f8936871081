// Stand-in for the host platform: activity (to-do task) service; every call is recorded.
package kd.tdc.tdcs.bussiness.infrastructure.client.activity.service;

import java.util.List;

import kd.bos.host.Recorder;

public interface IActiveService {

    static IActiveService getInstance() {
        return new Recorded();
    }

    void batchRevocation(List<String> billIds, long operatorUserId);

    void assignTask(long activityInsId, List<Long> userIds, String opinion);

    void batchConsentTask(List<Long> activityInsIds);

    void batchRejectTask(List<Long> activityInsIds);

    void batchTerminateTask(List<Long> activityInsIds);

    /** The stand-in: records the calls in Recorder.activityCalls(). */
    final class Recorded implements IActiveService {

        @Override
        public void batchRevocation(List<String> billIds, long operatorUserId) {
            Recorder.activity("batchRevocation", billIds, operatorUserId);
        }

        @Override
        public void assignTask(long activityInsId, List<Long> userIds, String opinion) {
            Recorder.activity("assignTask", activityInsId, userIds, opinion);
        }

        @Override
        public void batchConsentTask(List<Long> activityInsIds) {
            Recorder.activity("batchConsentTask", activityInsIds);
        }

        @Override
        public void batchRejectTask(List<Long> activityInsIds) {
            Recorder.activity("batchRejectTask", activityInsIds);
        }

        @Override
        public void batchTerminateTask(List<Long> activityInsIds) {
            Recorder.activity("batchTerminateTask", activityInsIds);
        }
    }
}
