/*
 * Drives the KScrum frame in a child JVM and checks the files it leaves behind. Each test first
 * writes a user config and a projects folder into a fresh temporary home, optionally seeds a
 * project, and then calls GuiJob.run with this class. The child JVM enters main, which picks a
 * script from its argument. Each script step queues dialog answers with GuiJob.answer before
 * pressing the button that opens those dialogs. The test then reads the resulting .cfg records
 * back with cfg() and compares values and folder locations.
 */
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
 * An interruption goes straight into a phase as active development work and the phase's
 * priorities are renumbered in order; a descheduled task goes back to the backlog on hold; a
 * rejected backlog task moves to Rejected with its notes.
 */
public class KScrumAppTest {
    /**
     * A fresh root for each test serves as the child's home, so no KScrum.cfg or project folders
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void projectTaskPhaseLifecycle() throws Exception {
        File dir = tmp.getRoot();
        File projects = user(dir);
        // No extra argument, so main runs the full lifecycle script.
        String out = GuiJob.run(dir, KScrumAppTest.class);
        // main prints the status area after Projects is pressed, prefixed with STATUS.
        assertTrue(out, out.contains("STATUS Existing projects:"));
        assertTrue(out, out.contains("   Radar"));

        // After closing, the project must exist only under Closed, with its closed phase nested in
        // its own Closed folder.
        File closed = new File(projects, "Closed/Project_Radar");
        assertFalse(out, new File(projects, "Project_Radar").exists());
        ConfigFile project = cfg(closed, "project.cfg");
        assertEquals(out, "Radar", project.getValue("Title"));
        assertEquals("jd", project.getValue("Owner"));
        File phase = new File(closed, "Closed/Phase_Sprint1");
        assertEquals("Closed", cfg(phase, "phase.cfg").getValue("State"));
        // 0.7 matches the Velocity that user() writes to Variables.cfg; the phase form left that
        // field as *.
        assertEquals("0.7", cfg(phase, "phase.cfg").getValue("Velocity"));
        ConfigFile task = cfg(phase, "Task_Buildit.cfg");
        // The task form entered 5 and 3; scheduling rounded these up to 8 and 4.
        assertEquals("8", task.getValue("Effort"));
        assertEquals("4", task.getValue("TestEffort"));
        // Zero because the Edit Task step entered 0 for the remaining hours, which is what let the
        // task and then the phase close.
        assertEquals("0", task.getValue("Remaining"));
        assertEquals("Closed", task.getValue("State"));
        assertEquals("kt", task.getValue("Tester"));
        // Printed by main right after scheduling, before the edit zeroes the hours.
        assertTrue(out, out.contains("SCHEDULED Effort=8 Remaining=8 TestRemaining=4 State=Active"));
        assertFalse(new File(closed, "BackLog/Task_Buildit.cfg").exists());
        assertFalse(new File(closed, "Phases/Phase_Sprint1").exists());
    }

    @Test
    public void interruptionDescheduleRejectAndPriorities() throws Exception {
        File dir = tmp.getRoot();
        File project = radar(user(dir));
        // "more" selects the interruption, deschedule and reject script.
        String out = GuiJob.run(dir, KScrumAppTest.class, "more");

        // Task A was seeded at priority 5; after the interruption joins, the phase is renumbered
        // to A=1, Firedrill=2.
        assertTrue(out, out.contains("PRIORITIES A=1 Firedrill=2"));
        ConfigFile fire = cfg(project, "Phases/Phase_S1/Task_Firedrill.cfg");
        // 6 is the third field of the interrupt form; an interruption carries no tester or test
        // time.
        assertEquals(out, "6", fire.getValue("Remaining"));
        assertEquals("0", fire.getValue("TestRemaining"));
        assertEquals("NA", fire.getValue("Tester"));
        assertEquals("Active", fire.getValue("State"));
        ConfigFile held = cfg(project, "BackLog/Task_A.cfg");
        assertEquals("On hold", held.getValue("State"));
        // A descheduled task returns with priority 1000, and its Effort key is removed.
        assertEquals("1000", held.getValue("RelativePriority"));
        assertEquals(null, held.getValue("Effort"));
        assertFalse(new File(project, "Phases/Phase_S1/Task_A.cfg").exists());
        // The justification comes from the fourth field of the reject form.
        assertEquals("not needed", cfg(project, "Rejected/Task_B.cfg").getValue("Justification"));
        assertFalse(new File(project, "BackLog/Task_B.cfg").exists());
    }

    /** Project Radar (owner jd) with phase S1 holding task A, and task B in the backlog. */
    static File radar(File projects) throws Exception {
        File project = new File(projects, "Project_Radar");
        new File(project, "Phases/Phase_S1").mkdirs();
        new File(project, "BackLog").mkdirs();
        // Each setValue call stores its key in the file, since cfg() later reads these records
        // back and no separate save follows.
        ConfigFile p = new ConfigFile(new File(project, "project.cfg").getPath());
        p.setValue("Title", "Radar");
        p.setValue("Owner", "jd");
        new ConfigFile(new File(project, "Phases/Phase_S1/phase.cfg").getPath()).setValue("Title", "S1");
        ConfigFile a = new ConfigFile(new File(project, "Phases/Phase_S1/Task_A.cfg").getPath());
        a.setValue("Title", "A");
        a.setValue("Effort", "8");
        // A priority other than 1 makes the renumbering in the interruption test visible.
        a.setValue("RelativePriority", "5");
        new ConfigFile(new File(project, "BackLog/Task_B.cfg").getPath()).setValue("Title", "B");
        return project;
    }

    /** Edit Project, Edit Backlog Task and Edit Phase write the forms' values into the records. */
    @Test
    public void editProjectBacklogTaskAndPhase() throws Exception {
        File dir = tmp.getRoot();
        File project = radar(user(dir));
        String out = GuiJob.run(dir, KScrumAppTest.class, "edits");
        // The project form's second field became kt; fields answered with * keep their stored
        // values, hence Title stays Radar.
        assertEquals(out, "kt", cfg(project, "project.cfg").getValue("Owner"));
        assertEquals("Radar", cfg(project, "project.cfg").getValue("Title"));
        ConfigFile b = cfg(project, "BackLog/Task_B.cfg");
        assertEquals(out, "13", b.getValue("Effort"));
        assertEquals("B", b.getValue("Title"));
        ConfigFile phase = cfg(project, "Phases/Phase_S1/phase.cfg");
        assertEquals(out, "0.9", phase.getValue("Velocity"));
        assertEquals("S1", phase.getValue("Title"));
    }

    static File user(File dir) throws Exception {
        File projects = new File(dir, "projects");
        projects.mkdir();
        // Default velocity, which a new phase picks up when its form leaves velocity unchanged.
        new ConfigFile(new File(projects, "Variables.cfg").getPath()).setValue("Velocity", "0.7");
        ConfigFile user = new ConfigFile(new File(dir, "KScrum.cfg").getPath());
        user.setValue("ID", "jd");
        user.setValue("Name", "Jane Doe");
        user.setValue("Email", "jd@example.com");
        user.setValue("Projects", projects.getPath() + File.separator);
        // Admin and Lead both true give the user the lead and administrator role these scripts
        // need.
        user.setValue("Admin", "true");
        user.setValue("Lead", "true");
        return projects;
    }

    static ConfigFile cfg(File dir, String name) throws Exception {
        ConfigFile c = new ConfigFile(new File(dir, name).getPath());
        c.read();
        return c;
    }

    /**
     * Calls actionPerformed directly with the button as source and its text as command, so the
     * handler runs on the calling thread and finishes before the next step.
     */
    static void press(KScrumAppFrame k, JButton b) {
        k.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getText()));
    }

    static void more(KScrumAppFrame k) throws Exception {
        // Answers are consumed in dialog order: project, phase, task title, then the form. Each *
        // keeps a field's default, and jd and 6 fill the second and third fields.
        GuiJob.answer("Radar", "S1", "Fire drill", "form:*|jd|6|*|*|*|*|*|*");
        press(k, k.addInterruptButton);
        // Built from user.home because in the child JVM home is the test folder that user()
        // filled.
        String phase = System.getProperty("user.home") + "/projects/Project_Radar/Phases/Phase_S1/";
        System.out.println("PRIORITIES A=" + cfg(new File(phase), "Task_A.cfg").getValue("RelativePriority")
            + " Firedrill=" + cfg(new File(phase), "Task_Firedrill.cfg").getValue("RelativePriority"));
        GuiJob.answer("Radar", "S1", "A", "cancel");
        press(k, k.deschedTaskButton);
        GuiJob.answer("Radar", "B", "form:*|*|*|not needed", "cancel");
        press(k, k.rejectTaskButton);
    }

    static void edits(KScrumAppFrame k) throws Exception {
        GuiJob.answer("Radar", "form:*|kt");
        press(k, k.editProjectButton);
        GuiJob.answer("Radar", "B", "form:*|13|*|*");
        press(k, k.editBacklogButton);
        // Only the phase's second field changes, to 0.9; its title is kept.
        GuiJob.answer("Radar", "S1", "form:*|0.9");
        press(k, k.editPhaseButton);
    }

    /** Child JVM: home is the test folder. */
    public static void main(String[] args) throws Exception {
        KScrumAppFrame k = new KScrumAppFrame(new String[0]);
        // Any argument selects one of the alternate scripts, either "edits" or "more".
        if (args.length > 0) {
            if (args[0].equals("edits"))
                edits(k);
            else
                more(k);
            GuiJob.done();
        }
        // Lifecycle: add project, list projects, add task, add phase, schedule, edit to zero
        // hours, close phase, close project.
        GuiJob.answer("form:Radar|jd");
        press(k, k.addProjectButton);
        press(k, k.projectButton);
        // statusarea is cast to JEditorPane to read the listing it shows.
        System.out.println("STATUS " + ((javax.swing.JEditorPane) k.statusarea).getText());
        GuiJob.answer("Radar", "form:Build it|5|3|needed");
        press(k, k.addTaskButton);
        GuiJob.answer("Radar", "form:Sprint 1|*");
        press(k, k.addPhaseButton);
        // Schedule form: jd as owner, kt as tester, 10 in the eighth field; the remaining fields
        // keep their defaults.
        GuiJob.answer("Radar", "Build it", "Sprint 1", "form:*|jd|*|*|kt|*|*|10|*");
        press(k, k.schedTaskButton);
        // Read straight from the phase folder so the parent can check the values before later
        // steps change the record.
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
