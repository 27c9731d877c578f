// Stand-in for Stapler's response interface; Jenkins and Stapler are not run here.
package org.kohsuke.stapler;

import java.io.IOException;
import java.io.PrintWriter;

/** The HTTP response a web method writes to. */
public interface StaplerResponse2 {
    void setContentType(String type);

    PrintWriter getWriter() throws IOException;
}
