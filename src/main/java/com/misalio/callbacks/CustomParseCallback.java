/*
 * Adapts Parse's get and save callbacks to three small listener interfaces, sending each result to
 * a success or error handler depending on whether Parse passed an exception. The constructor
 * chosen decides which success handler is set, so an instance serves either a get or a save,
 * paired with the matching done overload.
 */
package com.misalio.callbacks;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

public class CustomParseCallback<T extends ParseObject> implements GetCallback<T>, SaveCallback {

    /**
     * Set only by the get constructor and left null when the save constructor is used;
     * successSaveEvent is the reverse.
     */
    private RequestSuccessEvent<T> successEvent;
    private RequestErrorEvent errorEvent;
    private RequestSuccessSaveEvent successSaveEvent;

    public CustomParseCallback(RequestSuccessEvent<T> successEvent, RequestErrorEvent errorEvent) {
        this.successEvent = successEvent;
        this.errorEvent = errorEvent;
    }

    public CustomParseCallback(RequestSuccessSaveEvent successEvent, RequestErrorEvent errorEvent) {
        this.successSaveEvent = successEvent;
        this.errorEvent = errorEvent;
    }

    @Override
    public void done(T object, ParseException error) {
        if (error == null) successEvent.onSuccess(object);
        else errorEvent.onError(error);
    }

    @Override
    public void done(ParseException error) {
        if (error == null) successSaveEvent.onSuccess();
        else errorEvent.onError(error);
    }

    @FunctionalInterface
    public interface RequestSuccessEvent<T extends ParseObject> {
        void onSuccess(T object);
    }

    @FunctionalInterface
    public interface RequestErrorEvent {
        void onError(Throwable error);
    }

    @FunctionalInterface
    public interface RequestSuccessSaveEvent {
        void onSuccess();
    }
}
