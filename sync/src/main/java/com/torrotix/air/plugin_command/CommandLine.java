/*
 * Holds a program path and its arguments and turns them into the string array to run, with the
 * program first and blank arguments dropped.
 */
package com.torrotix.air.plugin_command;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;

public class CommandLine {
    private String program;
    private List < Arg > args;
    
    /**
     * The program's separators are converted to the platform's own; args is stored by reference,
     * not copied.
     */
    public CommandLine(String program, List<Arg> args) {
        // Replace all of the / with the platform default separator
        this.program = FilenameUtils.separatorsToSystem(program);
        this.args = args;
    }
    
    public String[] getExecuteCommand() {
        List<String> argList = new ArrayList<String>(args.size() + 1);
        argList.add(0, program);
        int index = 1;
        for (Arg arg : args) {
            String argValue = arg.getValue().trim();
            // Values are trimmed, and those left empty or equal to the text null are skipped, e.g.
            // program p with args " x ", "" and "null" gives [p, x].
            if (argValue.equals("null") || argValue.equals("")) {
                continue;
            }
            argList.add(index, argValue);
            ++index;
        }
        return argList.toArray(new String[0]);
    }
    
    public String getProgram() {
        return program;
    }
    
    public List < Arg > getArgs() {
        return args;
    }
    
    public String toString() {
        return program + " " + StringUtils.join(args, " ");
    }

    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }
}
