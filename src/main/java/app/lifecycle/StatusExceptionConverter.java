/*
 * Maps each Status to an exception by delegating to ApiExceptionUtil.fromStatus.
 */
package app.lifecycle;

import com.google.android.gms.common.internal.ApiExceptionUtil;

import com.google.android.gms.common.api.Status;

public class StatusExceptionConverter implements ExceptionMapper {
    @Override
    public final Exception toException(Status status) {
        return ApiExceptionUtil.fromStatus(status);
    }
}
