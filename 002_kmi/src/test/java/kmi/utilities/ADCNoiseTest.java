package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** ADCNoise turns each C:\DMP\adcnoise\*.txt (a literal folder name in the working folder on Linux) into a .csv of min, max, mean, temperature. */
public class ADCNoiseTest {
	@Test
	public void noiseLinesToCsv() throws Exception {
		File dir = EvtFiles.tempDir();
		File work = new File(dir, "C:\\DMP\\adcnoise");
		work.mkdir();
		PrintWriter in = new PrintWriter(new File(work, "unit1.txt"));
		in.println("Etna2 ADC Noise:25:ch1:-1.234:2.345:0.5");
		in.println("other line:1:2:3:4");
		in.println("Etna2 ADC Noise:short:1:2");
		in.println("Etna2 ADC Noise:-10:x:y:-3:4:0.125");
		in.close();

		MSeedFiles.run(dir, null, "kmi.utilities.ADCNoise");

		// the last field is the number of fields less four
		assertEquals(Arrays.asList("-1.23,2.35,0.50,2", "-3.00,4.00,0.13,3"),
				Files.readAllLines(new File(work, "unit1.csv").toPath()));
	}
}
