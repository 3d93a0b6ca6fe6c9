/*
 * Returns the transient extras bundle a scheduled job was started with.
 */
package jobs;

import android.app.job.JobParameters;
import android.os.Bundle;

public final class JobUtils {

    public static Bundle getTransientBundle(JobParameters params) {
        return params.getTransientExtras();
    }
}
