/*
 * Defines a contract for setting and reading back a project path string.
 */
package org.seldenex.launcher;

public interface IGtLauncher {

    void setLProjectPath(String lProjectPath);
    String getLProjectPath();

}
