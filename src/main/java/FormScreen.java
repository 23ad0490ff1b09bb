import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Screen helper class (form) which is
 * used to display form elements.
 */
public final class FormScreen implements CommandListener {

    /**
     * back button (soft key)
     */
    Command backCommand = null;

    /**
     * start button (soft key)
     */
    Command startCommand = null;

    /**
     * primary game instance (midlet)
     */
    MainMidlet midlet = null;

    /**
     * primary form
     */
    Form form = null;

    /**
     * use sound?
     */
    boolean soundOn;

    /**
     * Primary constructor.
     *
     * @param midlet
     */
    public FormScreen(MainMidlet midlet) {
        this.midlet = midlet;
        backCommand = new Command("Back", Command.BACK, 1);
        // startCommand is never added to a form, so the start branch in commandAction only runs if
        // something else adds it.
        startCommand = new Command("Start", Command.SCREEN, 1);
    }

    /**
     * Helper method to create new form based on
     * the given elements.
     *
     * @param title
     * @param text
     * @param soundOn
     * @return Form
     */
    public final Form createForm(String title, String text, boolean soundOn) {
        form = null;
        form = new Form(title);
        form.append(text);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        // The sound setting is kept only to pass back to showTitle when leaving the form.
        this.soundOn = soundOn;
        return form;
    }

    /**
     * Soft key handler method.
     *
     * @param c
     * @param d
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            midlet.showTitle(this.soundOn);
        }
        if (c == startCommand) {
            // Starting from here always navigates with sound off and level 0, whatever soundOn
            // holds.
            this.midlet.navigate(4, false, 0);
        }
    }

}
