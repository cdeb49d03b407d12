package kmi.utilities;

import static kmi.utilities.SmallToolsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;

/** Scrum records kept in files: a project and its backlog, through the window and the shipped forms. */
public class KScrumAppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addsAProjectAndABacklogTaskAndKeepsOthersOut() throws Exception {
        File d = tmp.getRoot(), projects = tmp.newFolder("projects");
        write(new File(projects, "Variables.cfg"), "\n");
        write(new File(d, "KScrum.cfg"), "ID=jd\nName=J Doe\nEmail=jd@example.com\nProjects=" + projects + "/\nAdmin=true\nLead=true\n");
        String out = DialogAnswers.run(d, "kmi.utilities.KScrumApp", new String[] {
            "click:Admin", "click:Add Project", "field:0=Alpha Project", "field:1=jd", "click:Ok",
            "click:Project", "click:Add Task", "Alpha Project", "field:0=Write docs", "field:2=12.5", "click:Ok" });
        ConfigFile p = new ConfigFile(new File(projects, "Project_AlphaProject/project.cfg").getPath());
        p.read();
        assertEquals(out, "Alpha Project", p.getValue("Title"));
        assertEquals("jd", p.getValue("Owner"));
        assertTrue(out, new File(projects, "Project_AlphaProject/BackLog/Task_Writedocs.cfg").exists());
        ConfigFile t = new ConfigFile(new File(projects, "Project_AlphaProject/BackLog/Task_Writedocs.cfg").getPath());
        t.read();
        assertEquals("12.5", t.getValue("Effort"));
        // a lead who is neither the owner nor an administrator may not add to this backlog
        write(new File(d, "KScrum.cfg"), "ID=bob\nName=Bob\nEmail=bob@example.com\nProjects=" + projects + "/\nLead=true\n");
        out = DialogAnswers.run(d, "kmi.utilities.KScrumApp", new String[] { "click:Project", "click:Add Task", "Alpha Project" });
        assertTrue(out, out.contains("only the Product Owner or an Administrator"));
        assertFalse(new File(projects, "Project_AlphaProject/BackLog").list().length != 1);
    }
}
