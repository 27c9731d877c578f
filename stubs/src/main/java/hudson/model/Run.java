// Stand-in for Jenkins core's build record; Jenkins itself is not run here, so the host makes a Run of a log file.
package hudson.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** A build with its id and console log. */
public class Run<JobT, RunT> {
    private final String externalizableId;
    private final File logFile;

    public Run(String externalizableId, File logFile) {
        this.externalizableId = externalizableId;
        this.logFile = logFile;
    }

    public String getExternalizableId() {
        return externalizableId;
    }

    /** The last maxLines lines of the console log. */
    public List<String> getLog(int maxLines) throws IOException {
        List<String> lines = Files.readAllLines(logFile.toPath());
        return lines.subList(Math.max(0, lines.size() - maxLines), lines.size());
    }
}
