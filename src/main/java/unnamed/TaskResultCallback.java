/*
 * Binder status callback that completes a Task. Each Status delivered to onResult goes to
 * TaskUtil.setResultOrApiException, which gives the TaskCompletionSource a result on success and
 * fails it with an ApiException otherwise.
 */
package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskResultCallback extends IStatusCallback.Stub {
    /**
     * The completion source that onResult settles; whoever holds its Task sees the outcome.
     */
    public final TaskCompletionSource taskSource;

    public TaskResultCallback(FusedLocationProviderClient fusedLocationProviderClient, TaskCompletionSource taskCompletionSource) {
        super();
        this.taskSource = taskCompletionSource;
    }

    @Override
    public final void onResult(Status status) {
        TaskUtil.setResultOrApiException(status, this.taskSource);
    }
}
