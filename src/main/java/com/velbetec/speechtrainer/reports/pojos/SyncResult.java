package com.velbetec.speechtrainer.reports.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * The LMS's answer to a sync: its time and the progress reports the user sent before, oldest first.
 */
@Root(name = "SyncResult", strict = false)
public class SyncResult {

    /** One report as it was sent, with the time the LMS got it. */
    @Root(name = "Report", strict = false)
    public static class Report {
        @Attribute(name = "time", required = false)
        private long time;

        @Text(required = false)
        private String content;

        public long getTime() {
            return time;
        }

        public String getContent() {
            return content;
        }
    }

    @Attribute(name = "timestamp")
    private long timestamp;

    @ElementList(inline = true, entry = "Report", required = false)
    private List<Report> reports = new ArrayList<Report>();

    public long getTimestamp() {
        return timestamp;
    }

    public List<Report> getReports() {
        return reports;
    }
}
