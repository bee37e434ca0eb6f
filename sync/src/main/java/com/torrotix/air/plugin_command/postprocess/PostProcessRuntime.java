/*
 * Runs a JavaScript post-processing script with Rhino against a command's log file. The script
 * sees three globals: scanner over the log, the properties object, and commandOut, a print stream
 * on the given output. After the script finishes, the line numbers the scanner recorded are
 * returned and also stored in props, comma-joined, under LOI.
 */
package com.torrotix.air.plugin_command.postprocess;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class PostProcessRuntime {
    public static List<Integer> evaluate(File log, Properties props, String script, OutputStream output) {

        List<Integer> list = null;
        Context cx = Context.enter();
                
        Scanner scanner = new Scanner(log, cx);
        Scriptable scope = cx.initStandardObjects();
                
        // set up the scope and the scanner and properties objects in our script
        Object jsScanner = Context.javaToJS(scanner, scope);
        ScriptableObject.putProperty(scope, "scanner", jsScanner);

        Object jsProps = Context.javaToJS(props, scope);
        ScriptableObject.putProperty(scope, "properties", jsProps);

        Object jsCommandOut = Context.javaToJS(new PrintStream(output), scope);
        ScriptableObject.putProperty(scope, "commandOut", jsCommandOut);

        try {
            cx.evaluateString(scope, script, "post-process", 1, null);
        }
        finally {
            // Leaves the context even when the script throws; the exception still propagates, so
            // LOI is not set in that case.
            Context.exit();
        }
        
        // put the line numbers found into the property as well
        list = scanner.getLinesOfInterest();
        String flattenedList = StringUtils.join(list, ',');
        props.put("LOI", flattenedList);
        
        return list;
    }

}
