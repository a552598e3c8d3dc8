/*
 * Stand-in for Android's print spooler, which Robolectric lacks: PrintManager.print records each
 * job's name and document adapter, for a test to read (and clear), and starts nothing. Listed in
 * robolectric.properties.
 */
package standin;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    /** A print job as the app handed it over. */
    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;

        Job(String name, PrintDocumentAdapter adapter) {
            this.name = name;
            this.adapter = adapter;
        }
    }

    private static final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(new Job(printJobName, documentAdapter));
        return null;
    }

    public static List<Job> jobs() {
        return jobs;
    }

    public static void reset() {
        jobs.clear();
    }
}
