/*
 * Runs commands in a child shell, sh or su, by writing them to its standard input, then optionally
 * gathers its standard output and error text and waits for it to exit. The exit code and the two
 * texts come back in a CommandResult. The single-string overload runs one command without root and
 * collects output. The code stays -1 when the command array is null or empty, or when an exception
 * is thrown before waitFor returns.
 */
package com.qualelor.sarcontroller;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class HQShellUtils {
    /**
     * Messages are null when output was not requested or no commands were given.
     */
    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    public static CommandResult execCommand(String command) {
        return execCommand(new String[] { command }, false, true);
    }

    public static CommandResult execCommand(String[] commands, boolean isRoot, boolean needResultMsg) {
        int result = -1;
        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped; each other command is sent as its own line and
                // flushed.
                if (command == null) {
                    continue;
                }
                os.write(command.getBytes());
                os.writeBytes("\n");
                os.flush();
            }
            // Without this exit line the shell would keep reading stdin, so the readLine loops and
            // waitFor would never finish.
            os.writeBytes("exit\n");
            os.flush();
            // Output is read while the shell runs, stderr on its own thread, so that output larger
            // than a pipe buffer cannot block the shell before it exits.
            if (needResultMsg) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                // Final copies allow the anonymous reader thread to use the error reader and
                // buffer.
                final BufferedReader errorLines = errorResult;
                final StringBuilder errorText = errorMsg;
                Thread errorReader = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String s;
                            while ((s = errorLines.readLine()) != null) {
                                errorText.append(s);
                                errorText.append('\n');
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                errorReader.start();
                String s;
                while ((s = successResult.readLine()) != null) {
                    // Every line gets a trailing newline, so output "a" then "b" becomes "a\nb\n".
                    successMsg.append(s).append('\n');
                }
                // Joining before returning makes sure errorMsg holds all stderr text when the
                // result is built.
                errorReader.join();
            }
            // An InterruptedException from join or waitFor lands in the generic catch, leaving
            // result at -1.
            result = process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Destroy runs after the streams are closed, whether or not the command succeeded.
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(), errorMsg == null ? null
                : errorMsg.toString());
    }
}
