/*
 * Lets a script register pairs of a regex and a callback function, then scan a log file line by
 * line. All regexes are joined into one pattern. Each line with a match is recorded once as a line
 * of interest, and for every match the callback of the regex that matched is called with the line
 * number and the line text. Callbacks run in the Rhino context passed at construction.
 */
package com.torrotix.air.plugin_command.postprocess;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;

public class Scanner {
    
    private File output;
    private Context cx;
    
    private List<RegexScriptPair> regexScriptList = new ArrayList<RegexScriptPair>();
    
    private class RegexScriptPair {
        String regex;
        Function script;
        
        public RegexScriptPair(String regex, Function script) {
            this.regex = regex;
            this.script = script;
        }
        public Function getScript() {
            return this.script;
        }
        public String getRegex() {
            return this.regex;
        }
    }
    private List<Integer> linesOfInterest = new ArrayList<Integer>();
    /**
     * Skips a line that is already recorded, so the list keeps first-seen order without
     * duplicates.
     */
    public void addLOI(Integer line) {
        if (!linesOfInterest.contains(line)) {
            linesOfInterest.add(line);
        }
    }
    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getLinesOfInterest() {
        return this.linesOfInterest;
    }
    
    public Scanner(File output, Context cx) {
        this.cx = cx;
        this.output = output;
    }

    
    /**
     * Registration order fixes the group name: the first regex becomes g0, the second g1, and so
     * on.
     */
    public void register(String regex, Function script) {
        this.regexScriptList.add(new RegexScriptPair(regex, script));
    }
    
    public void scan() {
        // Join all registered regexes into one alternation; the group named gi belongs to the i-th
        // registered script, so groups inside a regex don't shift the mapping
        String matchString = "";
        RegexScriptPair[] pairs = this.regexScriptList.toArray(new RegexScriptPair[0]);
        boolean first = true;
        int index = 0;
        for (RegexScriptPair pair : pairs) {
            if (first) {
                matchString += "(?<g" + index++ + ">" + pair.getRegex() + ")";
                first = false;
            } else {
                matchString += "|(?<g" + index++ + ">" + pair.getRegex() + ")";
            }
        }
        
        // With no registered pairs the pattern is empty, so it matches every line and records it,
        // but no callback runs.
        Pattern pattern = Pattern.compile(matchString);
        LineNumberReader input = null;
        try {
            input = new LineNumberReader(new FileReader(output));
        
            String line = null;
            while((line = input.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                boolean matched = false;
                // find repeats along the line, so a regex that matches twice calls its callback
                // twice, while addLOI keeps the line number only once.
                while (matcher.find()) {
                    if (!matched) {
                        // LineNumberReader counts lines read so far, so the first line of the file
                        // is 1.
                        this.addLOI(input.getLineNumber());
                    }
                    
                    // Only one alternative takes part in each match, the first one that matches at
                    // the leftmost position; e.g. with regexes err and error, the text error calls
                    // only the err callback.
                    for (int i = 0; i < pairs.length; i++) {
                        if (matcher.group("g" + i) != null) {
                            Function function = pairs[i].getScript();
                            // Called with the function's own parent scope, null as this, and the
                            // arguments line number and full line text, e.g. (12, "text").
                            function.call(cx, function.getParentScope(), null,
                                    new Object[] { input.getLineNumber(), line });
                        }
                    }
                    
                }
            }
        }
        catch (IOException e) {
            // This also covers a missing file, since FileReader's constructor throws an
            // IOException subtype; exceptions thrown by callbacks are not caught here and pass
            // through unchanged.
            throw new RuntimeException("IOException running post processing script!");
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }
            }
            catch (IOException e) {}
        }
    }
}
