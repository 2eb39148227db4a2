package app.lifecycle;

import app.common.ApiExceptions;

import com.google.android.gms.common.api.Status;

public class StatusExceptionConverter implements ExceptionMapper {
    @Override
    public final Exception toException(Status status) {
        return ApiExceptions.fromStatus(status);
    }
}
