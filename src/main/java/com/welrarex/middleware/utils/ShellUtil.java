package com.welrarex.middleware.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a command in a shell ("su" when root is asked for) and collects what it prints.
 */
public class ShellUtil {

    public static class CommandResult {
        /**
         * The shell's exit code; -1 when the shell could not be run.
         */
        public int result = -1;
        /**
         * What the command printed on standard output, lines joined by '\n'; null when it printed
         * nothing or failed.
         */
        public String successMsg;
        public String errorMsg;
    }

    public static CommandResult execCmd(String command, boolean isRoot) {
        CommandResult commandResult = new CommandResult();
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            try (OutputStream os = process.getOutputStream()) {
                os.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            }
            String out = read(new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)));
            commandResult.errorMsg = read(new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)));
            commandResult.result = process.waitFor();
            if (commandResult.result == 0) {
                commandResult.successMsg = out;
            }
        } catch (Exception e) {
            commandResult.errorMsg = e.getMessage();
        }
        return commandResult;
    }

    private static String read(BufferedReader reader) throws java.io.IOException {
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
        reader.close();
        return text.length() == 0 ? null : text.toString();
    }
}
