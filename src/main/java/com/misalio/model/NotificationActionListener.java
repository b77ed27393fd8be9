package com.misalio.model;

public interface NotificationActionListener {
    void onStopAction();
}
