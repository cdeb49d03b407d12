package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.nmsmapper.GuiJob;
import kmi.tools.ConfigFile;

/**
 * KScrum with a lead and administrator user (~/KScrum.cfg): a project, a backlog task and a phase
 * are made through their forms; scheduling moves the task into the phase with its estimates
 * rounded up and active; a task edited to no hours left closes; a phase whose tasks are all
 * closed is closed into the project's Closed folder, and a closed project moves to Projects/Closed.
 */
public class KScrumAppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void projectTaskPhaseLifecycle() throws Exception {
        File dir = tmp.getRoot();
        File projects = new File(dir, "projects");
        projects.mkdir();
        new ConfigFile(new File(projects, "Variables.cfg").getPath()).setValue("Velocity", "0.7");
        ConfigFile user = new ConfigFile(new File(dir, "KScrum.cfg").getPath());
        user.setValue("ID", "jd");
        user.setValue("Name", "Jane Doe");
        user.setValue("Email", "jd@example.com");
        user.setValue("Projects", projects.getPath() + File.separator);
        user.setValue("Admin", "true");
        user.setValue("Lead", "true");
        String out = GuiJob.run(dir, KScrumAppTest.class);
        assertTrue(out, out.contains("STATUS Existing projects:"));
        assertTrue(out, out.contains("   Radar"));

        File closed = new File(projects, "Closed/Project_Radar");
        assertFalse(out, new File(projects, "Project_Radar").exists());
        ConfigFile project = cfg(closed, "project.cfg");
        assertEquals(out, "Radar", project.getValue("Title"));
        assertEquals("jd", project.getValue("Owner"));
        File phase = new File(closed, "Closed/Phase_Sprint1");
        assertEquals("Closed", cfg(phase, "phase.cfg").getValue("State"));
        assertEquals("0.7", cfg(phase, "phase.cfg").getValue("Velocity"));
        ConfigFile task = cfg(phase, "Task_Buildit.cfg");
        assertEquals("8", task.getValue("Effort"));
        assertEquals("4", task.getValue("TestEffort"));
        assertEquals("0", task.getValue("Remaining"));
        assertEquals("Closed", task.getValue("State"));
        assertEquals("kt", task.getValue("Tester"));
        assertTrue(out, out.contains("SCHEDULED Effort=8 Remaining=8 TestRemaining=4 State=Active"));
        assertFalse(new File(closed, "BackLog/Task_Buildit.cfg").exists());
        assertFalse(new File(closed, "Phases/Phase_Sprint1").exists());
    }

    static ConfigFile cfg(File dir, String name) throws Exception {
        ConfigFile c = new ConfigFile(new File(dir, name).getPath());
        c.read();
        return c;
    }

    static void press(KScrumAppFrame k, JButton b) {
        k.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getText()));
    }

    /** Child JVM: home is the test folder. */
    public static void main(String[] args) throws Exception {
        KScrumAppFrame k = new KScrumAppFrame(args);
        GuiJob.answer("form:Radar|jd");
        press(k, k.addProjectButton);
        press(k, k.projectButton);
        System.out.println("STATUS " + ((javax.swing.JEditorPane) k.statusarea).getText());
        GuiJob.answer("Radar", "form:Build it|5|3|needed");
        press(k, k.addTaskButton);
        GuiJob.answer("Radar", "form:Sprint 1|*");
        press(k, k.addPhaseButton);
        GuiJob.answer("Radar", "Build it", "Sprint 1", "form:*|jd|*|*|kt|*|*|10|*");
        press(k, k.schedTaskButton);
        ConfigFile t = new ConfigFile(System.getProperty("user.home") + "/projects/Project_Radar/Phases/Phase_Sprint1/Task_Buildit.cfg");
        t.read();
        System.out.println("SCHEDULED Effort=" + t.getValue("Effort") + " Remaining=" + t.getValue("Remaining")
            + " TestRemaining=" + t.getValue("TestRemaining") + " State=" + t.getValue("State"));
        GuiJob.answer("Radar", "Sprint 1", "Build it", "form:*|*|*|0|*|*|0|*|*", "cancel");
        press(k, k.editTaskButton);
        GuiJob.answer("Radar", "Sprint 1", "form:*|*");
        press(k, k.closePhaseButton);
        GuiJob.answer("Radar");
        press(k, k.closeProjectButton);
        GuiJob.done();
    }
}
