/*
 * Builds the user-facing text for error dialogs, license prompts and help popups. Each method
 * switches on an integer code, fetches an English template through NSStrings.get, and fills its
 * placeholders with MessageFormat. Many placeholders are filled from the NSRegistry held in m_reg.
 * The registry must be passed to the constructor before any branch that calls m_reg.getString is
 * reached. Unknown codes fall back to the caller's message or to a generic template.
 */
package com.elratia.intermapper.flows.text;

import com.elratia.intermapper.flows.NSRegistry;

import java.text.MessageFormat;

public class NSMessages {

    /**
     * These are the codes getHelpMessage switches on. HELP_SFLOW_PORT (4) and HELP_NETFLOW_PORT
     * (5) have no case there, so they get the default "no help text" message.
     */
    public static final int HELP_COLOR_SCHEME = 1;
    public static final int HELP_ADD_SFLOW = 2;
    public static final int HELP_DB_ESTIMATE = 3;
    public static final int HELP_SFLOW_PORT = 4;
    public static final int HELP_NETFLOW_PORT = 5;

    /**
     * This field stays null when the constructor receives null. Every branch below that calls
     * m_reg.getString needs it set. The getString indices used are 1, 5, 6 and 7; the translator
     * note at the default error title says index 1 fills the product name.
     */
    NSRegistry m_reg = null;

    /**
     * @param reg - the registry supplying product strings; this instance registers itself with it.
     */
    public NSMessages(NSRegistry reg) {
        // A null registry skips both the assignment and the self-registration, leaving m_reg null
        // rather than failing here.
        if (reg != null) {
            m_reg = reg;
            // Registration happens only after m_reg is assigned, so the registry receives an
            // instance whose field already points back at it.
            m_reg.registerLocale(this);
        }
    }

    /**
     * This method will take an error code and generate a human understandable error. In certain cases, it will return the 
     * message that was passed in.
     * The intent of this class is to generate messages that are specific to the error that was encountered, but to allow 
     * messages from code to flow up as the message information.
     * @param errorCode The error code.
     * @param id The id of the error.
     * @param originalMessage The message that was passed along with the error.
     * @return The created message, or the original message for unknown codes.
     */
    public String getErrorMessage(int errorCode, int id, String originalMessage) {


        // Only 520–523 and 528–531 have cases. Every other code, including 524–527 which
        // getLicenseMessage handles, returns originalMessage unchanged, so a null originalMessage
        // comes back as null.
        switch (errorCode) {
            case 520:
                // The English template doubles as the resource-bundle key. Editing its wording
                // changes the key, and existing translations stop matching, so the English text is
                // shown instead.
                return NSStrings.get("The serial number you entered is formatted incorrectly.  Please <br>double-check the number you received and enter it again.", "error", "");

            case 521:
                // For codes 521–523, placeholder {0} is filled with m_reg.getString(1), the same
                // value used as the product name in the default error title.
                return MessageFormat.format(NSStrings.get("The {0} serial number you entered is invalid.  Please double-check the number your received and enter it again", "error", ""), m_reg.getString(1));

            case 522:
                return MessageFormat.format(NSStrings.get("The serial number you entered is not a valid {0} key.  Please double-check the serial number you received and enter it again.", "error", ""), m_reg.getString(1));

            case 523:
                return MessageFormat.format(NSStrings.get("The registered name and serial number you entered do not match.  Please double-check the serial number and the name you listed when registering {0}, and enter them again.", "error", ""), m_reg.getString(1));

            case 528:
                // Unlike its title, this message takes no port number; the id is used only in the
                // 528 title.
                return NSStrings.get("The selected netflow port is busy and cannot be opened. You can select a new netflow port on the Exporters tab in the Settings window.", "error", "");

            case 529:
                return NSStrings.get("The server was unable to restart with both the current configuration and the last known good configuration.", "error", "");

            case 530:
                return NSStrings.get("The server failed to restart with the new configuration and reverted to the previous configuration.", "error", "");

            case 531:
                // The id goes in as an Integer, so MessageFormat groups digits by the default
                // locale. Under an English locale 16343 shows as "16,343", unlike the plain "16343" in
                // the matching title.
                return MessageFormat.format(NSStrings.get("The server was unable to open the specified sFlow port ({0}).", "error", ""), id);

            default:
                // unknown codes return the original message
                return originalMessage;
        }
    }

    /**
     * This method is similar to the getErrorMessage, only it does setting up the title, based on the errorCode
     */
    public String getErrorTitle(int errorCode, int id, String originalMessage) {
        // Port titles show the id in decimal: id 2055 gives "2055". Passed in as a
        // String, so MessageFormat applies no digit grouping.
        String portid = String.valueOf(id);
        // The hexcode is used only by the default branch. For example, code 600 becomes "0x258".
        // Integer.toHexString treats negative codes as unsigned, so -1 becomes "0xffffffff".
        String hexcode = "0x" + Integer.toHexString(errorCode);
        switch (errorCode) {
            case 520:
                return NSStrings.get("Invalid serial number format", "error", "Error window title");

            // Codes 521, 522 and 523 share one title; only their messages differ.
            case 521:
                return NSStrings.get("Cannot register this serial number", "error", "Error window title");

            case 522:
                return NSStrings.get("Cannot register this serial number", "error", "Error window title");

            case 523:
                return NSStrings.get("Cannot register this serial number", "error", "Error window title");

            case 528:
                return MessageFormat.format(NSStrings.get("Cannot open port {0} for Netflow", "error", "Error window title, number is a port number"), portid);

            case 529:
                return NSStrings.get("Server restart failed", "error", "Error window title");

            case 530:
                return NSStrings.get("Configuration failed", "error", "Error window title");

            case 531:
                return MessageFormat.format(NSStrings.get("Cannot open port {0} for sFlow", "error", "Error window title, number is a port number"), portid);


            default:
                // This branch covers every code without its own title, including 524–527. The
                // title shows the product name and the code in hex, not in decimal.
                return MessageFormat.format(NSStrings.get("{0} has determined that an error has occurred. (Error Code: {1})", "error", "Error window title, string is the product name, number in parentheses is the error id"), m_reg.getString(1), hexcode);
        }
    }

    /**
     * This method will produce the String that needs to be shown when asking the user for a
     * change in serial number.
     *
     * @param errorCode the license error code
     * @return the HTML message text
     */
    public String getLicenseMessage(int errorCode) {

        // The thanks line and the Register prompt are built once before the switch because several
        // branches reuse them. Codes 518 and 524 use their own wording instead of anotherReg.
        String thanks = MessageFormat.format(
                NSStrings.get("Thank you for using {0}", "error", ""), m_reg.getString(1));

        String anotherReg = NSStrings.get("If you have received another serial number, press <b>Register</b> below.", "error", "");

        // Although default is written first, Java still tries every case label before it. Each
        // branch returns, so none falls through into the next.
        switch (errorCode) {
            // Evaluation time expired
            default:
                // Every branch returns one HTML string: an h2 heading, lines joined with <br>, and
                // the thanks line last. The "\n" inside some templates is plain whitespace in HTML
                // and does not break the line.
                return "<html><h2>"
                        + MessageFormat.format(
                        NSStrings.get("Your {0} evaluation period has expired", "error", ""), m_reg.getString(1))
                        + "</h2><br>"
                        + anotherReg
                        + "<br>"
                        + MessageFormat.format(
                        NSStrings.get("If you wish to purchase this software, please visit {0}", "error", ""), m_reg.getString(7))
                        + "<br>"
                        + MessageFormat.format(
                        NSStrings.get("If you require more time to evaluate {0}, or if you have questions or comments on this software,\n please contact {1}", "error", ""), m_reg.getString(1), m_reg.getString(5))
                        + "<br><br>"
                        + thanks
                        + "</html>";

            // Offer to evaluate or install a license
            case 517:
                // For code 517 the heading spans two lines, with a <br> inside the h2, before the
                // shared Register prompt.
                return "<html><h2>"
                        + MessageFormat.format(
                        NSStrings.get("Would you like to evaluate {0}?", "error", ""), m_reg.getString(1))
                        + "<br>"
                        + NSStrings.get("Or evaluate it further?  Or install a license?", "error", "")
                        + "</h2><br>"
                        + anotherReg
                        + "<br>"
                        + MessageFormat.format(
                        NSStrings.get("If you wish to renew your license, or have received this message in error, please contact {0}", "error", ""), m_reg.getString(5))
                        + "<br><br>"
                        + thanks
                        + "</html>";

            // Licensed time expired
            case 519:
                return "<html><h2>"
                        + MessageFormat.format(
                        NSStrings.get("Your maintenance contract for {0} has expired", "error", ""), m_reg.getString(1))
                        + "</h2><br>"
                        + anotherReg
                        + "<br>"
                        + MessageFormat.format(
                        NSStrings.get("If you wish to renew your license, or have received this message in error, please contact {0}", "error", ""), m_reg.getString(5))
                        + "<br><br>"
                        + thanks
                        + "</html>";

            // Beta expiration
            case 518:
                // Code 518 offers no Register prompt and reads contact index 6 rather than 5. Its
                // download link comes from index 7, like the purchase link in the default branch.
                return "<html><h2>"
                        + MessageFormat.format(
                        NSStrings.get("Your {0} sunset date has passed", "error", ""), m_reg.getString(1))
                        + "</h2><br>"
                        + NSStrings.get("This is most likely because you are running a beta or test copy.", "error", "")
                        + "<br>"
                        + MessageFormat.format(
                        NSStrings.get("To download the most recent version, please visit {0}", "error", ""), m_reg.getString(7))
                        + "<br>"
                        + MessageFormat.format(
                        NSStrings.get("If you have any questions or comments, please contact {0}", "error", ""), m_reg.getString(6))
                        + "<br><br>"
                        + thanks
                        + "</html>";

            // Attempt at second eval
            case 524:
                // Code 524 replaces anotherReg with a variant that has its own <br> before
                // Register.
                return "<html><h2>"
                        + NSStrings.get("Cannot accept a second evaluation serial number", "error", "")
                        + "</h2><br>"
                        + NSStrings.get("If you have received a non-evaluation serial number, press <br><b>Register</b> below.", "error", "")
                        + "<br>"
                        + MessageFormat.format(
                        NSStrings.get("If you wish to purchase this software, please visit {0}", "error", ""), m_reg.getString(7))
                        + "<br>"
                        + MessageFormat.format(
                        NSStrings.get("If you require more time to evaluate {0}, or if you have questions or comments on this software,\n please contact {1}", "error", ""), m_reg.getString(1), m_reg.getString(5))
                        + "<br><br>"
                        + thanks
                        + "</html>";

            // Exporter limit reached
            case 525:
                // This heading is a literal in the HTML, not passed through NSStrings.get, so no
                // bundle lookup applies to it.
                return "<html><h2>Exporter limit reached</h2><br>"
                        + MessageFormat.format(
                        NSStrings.get("You have reached the limit for the number of enabled exporters for this license. You can disable and enable exporters as necessary to stay within this limit, or if you wish to purchase a license with additional exporters, or if you have questions or comments about this software, please contact {0}", "error", ""), m_reg.getString(5))
                        + "<br>"
                        + NSStrings.get("If you already have a new serial number with additional exporters, press <b>Register</b> below.", "error", "")
                        + "<br><br>"
                        + thanks
                        + "</html>";
        }
    }

    /**
     * This method gets the title that needs to go with the license message.
     *
     * @param errorCode the license error code
     * @return the window title
     */
    public String getLicenseTitle(int errorCode) {
        // The name is read once and prefixed to every title, so a null registry fails even on the
        // default path.
        String name = m_reg.getString(1);
        switch (errorCode) {
            // Code 518 joins name and text with a space, while 519, 524 and 525 use ": ". With
            // name "X", 518 gives "X Sunset Date Passed" and 519 gives "X: License Expired".
            case 518:
                return name + " " + NSStrings.get("Sunset Date Passed", "error", "");

            case 519:
                return name + ": " + NSStrings.get("License Expired", "error", "");

            case 524:
                return name + ": " + NSStrings.get("Evaluation Mode Error", "error", "");

            case 525:
                return name + ": " + NSStrings.get("Exporter limit reached", "error", "");

            default:
                // Code 517 and every other code not listed above get "name Evaluation", matching
                // the evaluation offer in getLicenseMessage.
                return name + " " + NSStrings.get("Evaluation", "error", "");
        }
    }


    /**
     * Returns HTML help text for a HELP_ code. The stringVal argument is not read by any branch.
     */
    public String getHelpMessage(int helpCode, String stringVal) {

        switch (helpCode) {
            case HELP_COLOR_SCHEME:
                return "<html>"
                        + NSStrings.get("There are two different coloring strategies for the charts and graphs.", "help", "")
                        + "<p>"
                        + NSStrings.get("If coloring is done 'by port' or 'by host', the colors are fixed for each port, or host.  This means the color for a port (or a host) is the same in every chart of which that port (or host) is a part of.  It is possible, however, for two hosts to be next to each other in a chart, and have the same color.", "help", "")
                        + "</p><p>" + NSStrings.get("If coloring is done 'by contrast', chart colors are assigned in the same order for each separate chart.  This means greater contrast, however, one host (or port) might be colored differently in each chart.", "help", "")
                        + "</p></html>";

            case HELP_ADD_SFLOW:
                // The template uses {0} twice, and MessageFormat fills both places from the first
                // argument.
                return "<html>"
                        + MessageFormat.format(NSStrings.get("If you have an sFlow-capable device that needs to be configured via SNMP, {0} can attempt to configure it for you to send sFlow information to the Flows service. {0} will periodically attempt to renew this configuration automatically.", "help", ""), m_reg.getString(1), m_reg.getString(1))
                        + "</html>";

            case HELP_DB_ESTIMATE:
                return "<html>"
                        + NSStrings.get("Each exporter has an estimated flow rate, updated the last time it reported. The combined rate is used to calculate an estimated database lifetime.", "help", "")
                        + "<p>" + NSStrings.get("When the database is full, old flows will be discarded to make room for new flows.", "help", "")
                        + "</p></html>";

            default:
                // helpCode is boxed to an Integer, so MessageFormat groups its digits by the
                // default locale. Under an English locale, code 1000 would show as "1,000".
                return MessageFormat.format(NSStrings.get("There is no help text available for help code {0}", "help", ""), helpCode);

        }

    }

}
