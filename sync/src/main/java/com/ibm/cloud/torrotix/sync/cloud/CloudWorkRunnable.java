/*
 * Runs one CloudWorkRequest on a pool thread and reports its final outcome. It reads the exit code
 * and status from the properties text in the result map and logs the command's output. It then
 * sends success or failed under the request's id, as a second message after the started result
 * sent when the work was accepted.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import com.ibm.cloud.torrotix.sync.plugin.PluginRunner;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudWorkRunnable implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(CloudWorkRunnable.class);

    private final CloudWorkRequest request;

    public CloudWorkRunnable(CloudWorkRequest request) {
        this.request = request;
    }

    @Override
    public void run() {

        String id = request.getId();
        CloudWorkRequester requester = request.getRequester();

        try {
            Map<String, String> result = request.execute();

            Properties outProps = new Properties();
            outProps.load(new ByteArrayInputStream(result.get(PluginRunner.RESULT_PROPS).getBytes()));

            // A missing exitCode reads as -1; a non-numeric one throws and ends in the catch
            // below.
            int exitCode = Integer.parseInt(outProps.getProperty("exitCode", "-1"));
            String status = outProps.getProperty("Status");

            log.info("Status: {}", status);
            log.info("Exit Code: {}", exitCode);
            log.info("Output:\n{}", result.get(PluginRunner.RESULT_STD_OUT));

            String error = result.get(PluginRunner.RESULT_STD_ERR);
            if (StringUtils.isNotBlank(error)) {
                log.info("Error:\n{}", error);
            }

            // Only a Status equal to Success, ignoring case, counts: Status=Success with
            // exitCode=3 still reports success, while missing Status and exitCode report "Failed
            // with status 'null' and exit code -1".
            if ("Success".equalsIgnoreCase(status)) {
                log.info("Work request {} completed with {}", id, WorkStatus.success);
                requester.sendResult(id, new WorkResult(WorkStatus.success, ""));
            }
            else {
                log.info("Work request {} completed with {}, exit code {}", id, WorkStatus.failed, exitCode);
                requester.sendResult(id, new WorkResult(WorkStatus.failed,
                        "Failed with status '" + status + "' and exit code " + exitCode));
            }
        } catch (Exception e) {
            log.error("Error processing work item", e);
            // Any exception, including a result map with no properties entry, is reported as
            // failed with the exception text.
            requester.sendResult(id, new WorkResult(WorkStatus.failed, e.toString()));
        }
    }

}
