package app.lifecycle;

import com.google.android.gms.common.api.Status;

public interface ExceptionMapper {
    Exception toException(Status status);
}
