/*
 * Parses the command line, runs the download or upload command it names, and prints the server's
 * response body to standard output; with no command it prints usage instead.
 */
package com.symerix.edart.rest;

import static com.symerix.edart.rest.Constants.*;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameters;

import java.util.List;

@Parameters(separators = "=")
public class Cli {

    public static void main(String[] args) throws Exception {
        final Cli cli = new Cli();
        JCommander jc = new JCommander(cli);
        jc.setAcceptUnknownOptions(true);

        CommandDownload download = new CommandDownload();
        jc.addCommand(COMMAND_DOWNLOAD, download);
        CommandUpload upload = new CommandUpload();
        jc.addCommand(COMMAND_UPLOAD, upload);

        jc.parse(args);

        final String command = jc.getParsedCommand();
        if (command == null) {
            jc.usage();
            return;
        }
        // Options the chosen command did not declare are kept so the download command can forward
        // them as extra form fields.
        final List<String> unknownOptions = jc.getCommands().get(command).getUnknownOptions();

        final String responseBody;

        if (command.equals(COMMAND_DOWNLOAD)) {
            responseBody = download.run(unknownOptions);
        } else {
            // Only two commands are registered, so any other parsed command is upload, which takes
            // no extra options.
            responseBody = upload.run();
        }

        System.out.println(responseBody);
    }
}
