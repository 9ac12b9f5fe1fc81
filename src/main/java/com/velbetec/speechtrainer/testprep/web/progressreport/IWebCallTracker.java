/*
 * Lifecycle callbacks that ProgressReportClient fires around each progress web call.
 */
package com.velbetec.speechtrainer.testprep.web.progressreport;

public interface IWebCallTracker {
    public void onStarted();
    public void onFinished();
    public void onFailure();
    public void onFailedForParameter();
}
