/*
 * Runs the lin-log program (KineticCreator) and the convenience program (KineticCreator_new) on
 * the example model, writing into a per-test temporary folder, then reads the written SBML back
 * and checks every reaction's kinetic law through assertLaw. The string-based addKinetics calls
 * are checked for each type looked up by name in getTypes, and for the call with no type. Other
 * tests capture standard output to check the usage message, and start child JVMs with an unusable
 * library path to check the load error and the exit status.
 */
package sbml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sbml.libsbml.KineticLaw;
import org.sbml.libsbml.SBMLDocument;
import org.sbml.libsbml.SBMLReader;
import org.sbml.libsbml.libsbml;

/**
 * Runs both programs and the string calls on the example model and checks the kinetic laws they write.
 **/
public class KineticCreatorTest {

	/**
	 * A relative path, resolved against the working directory, so the tests must run from the
	 * project root.
	 */
	private static final String MODEL = "example/model.xml";

	/**
	 * Gives each test a fresh directory that is deleted afterwards, so an out.xml written by one
	 * test cannot make another test's existence check pass.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/* compares a reaction's kinetic law with the expected formula and its parameters, each "id=value" */
	private static void assertLaw(SBMLDocument document, String reaction, String formula, String... parameters) {
		KineticLaw law = document.getModel().getReaction(reaction).getKineticLaw();
		// Both sides are parsed and written as MathML before comparing, so formulas that are
		// written differently but parse to the same tree still match.
		assertEquals(libsbml.writeMathMLToString(libsbml.parseFormula(formula)), libsbml.writeMathMLToString(law.getMath()));
		// The expected list is compared position by position, so it must follow the order the law
		// stores its parameters. Values print as Java doubles, so 1 becomes "1.0".
		String[] actual = new String[(int) law.getNumParameters()];
		for (int i = 0; i < actual.length; i++) {
			actual[i] = law.getParameter(i).getId()+"="+law.getParameter(i).getValue();
		}
		assertArrayEquals(parameters, actual);
	}

	/* C starts at 0 and gets no term; D is the product of the irreversible R2 and gets none either */
	private static void assertLinLog(SBMLDocument document) {
		assertLaw(document, "R1", "r0_R1*(e_R1/e0_R1)*(1+E0_A_R1*log(A/A0_R1)+E0_B_R1*log(B/B0_R1))",
			"r0_R1=1.0", "e_R1=1.0", "e0_R1=1.0", "E0_A_R1=2.0", "A0_R1=2.0", "E0_B_R1=-1.0", "B0_R1=0.5");
		assertLaw(document, "R2", "r0_R2*(e_R2/e0_R2)*(1+E0_B_R2*log(B/B0_R2))",
			"r0_R2=1.0", "e_R2=1.0", "e0_R2=1.0", "E0_B_R2=1.0", "B0_R2=0.5");
	}

	private static void assertConvenience(SBMLDocument document) {
		// A is raised to 2.0 here, as in the mass-action law, and its denominator factor sums the
		// powers of A/K_A_R1 from 0 to 2.
		assertLaw(document, "R1", "(Vmax_R1*(A/K_A_R1)^2.0-Vmaxr_R1*(B/K_B_R1)*(C/K_C_R1))"
			+ "/((1+(A/K_A_R1)+(A/K_A_R1)^2)+(1+(B/K_B_R1))*(1+(C/K_C_R1))-1)*(Ki_I_R1/(I+Ki_I_R1))*(X/(X+Ka_X_R1))",
			"Vmax_R1=1.0", "K_A_R1=1.0", "Vmaxr_R1=1.0", "K_B_R1=1.0", "K_C_R1=1.0", "Ki_I_R1=1.0", "Ka_X_R1=1.0");
		assertLaw(document, "R2", "(Vmax_R2*(B/K_B_R2))/((1+(B/K_B_R2)))", "Vmax_R2=1.0", "K_B_R2=1.0");
		/* a side without species counts as the constant 1 */
		assertLaw(document, "R3", "(Vmax_R3-Vmaxr_R3*(A/K_A_R3))/(1+(1+(A/K_A_R3))-1)", "Vmax_R3=1.0", "Vmaxr_R3=1.0", "K_A_R3=1.0");
		// D is the only reactant and there is no product, so the reverse term is Vmaxr_R4 alone.
		assertLaw(document, "R4", "(Vmax_R4*(D/K_D_R4)-Vmaxr_R4)/((1+(D/K_D_R4)))", "Vmax_R4=1.0", "K_D_R4=1.0", "Vmaxr_R4=1.0");
	}

	private SBMLDocument run(boolean convenience) {
		// The output path is the second argument, and run reads the document back from that same
		// path.
		String[] args = {MODEL, folder.getRoot()+"/out.xml"};
		if (convenience) {
			KineticCreator_new.main(args);
		} else {
			KineticCreator.main(args);
		}
		return new SBMLReader().readSBML(args[1]);
	}

	@Test
	public void linLogProgram() {
		assertLinLog(run(false));
	}

	@Test
	public void convenienceProgramAnnotatesUnknownModifiers() {
		SBMLDocument document = run(true);
		assertConvenience(document);
		// Reads the text of the first child element in the annotation on R2's first modifier.
		assertEquals("unknown", document.getModel().getReaction("R2").getModifier(0).getAnnotation().getChild(0).getCharacters());
	}

	@Test
	public void stringCallsGiveEachType() throws Exception {
		String sbml = new String(Files.readAllBytes(Paths.get(MODEL)));
		HashMap<String, Integer> types = KineticCreator_new.getTypes();
		SBMLReader reader = new SBMLReader();
		SBMLDocument massAction = reader.readSBMLFromString(KineticCreator_new.addKinetics(sbml, types.get("Mass Action")));
		assertLaw(massAction, "R1", "k_R1*(A^2.0-1/Keq_R1*B*C)", "k_R1=1.0", "Keq_R1=1.0");
		assertLaw(massAction, "R2", "k_R2*B", "k_R2=1.0");
		assertLaw(massAction, "R3", "k_R3*(1-1/Keq_R3*A)", "k_R3=1.0", "Keq_R3=1.0");
		assertLinLog(reader.readSBMLFromString(KineticCreator_new.addKinetics(sbml, types.get("Lin Log"))));
		// With no type given, the result must equal the "Lin Log" result.
		assertLinLog(reader.readSBMLFromString(KineticCreator_new.addKinetics(sbml)));
		assertConvenience(reader.readSBMLFromString(KineticCreator_new.addKinetics(sbml, types.get("Convenience"))));
	}

	@Test
	public void wrongArgumentCountPrintsUsage() {
		File out = new File(folder.getRoot(), "out.xml");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush is on, so everything printed is in the buffer before it is read. The finally
		// block restores System.out even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			KineticCreator.main(new String[] {MODEL});
			KineticCreator_new.main(new String[] {MODEL, out.getPath(), "extra"});
		} finally {
			System.setOut(stdout);
		}
		String usage = "Usage: KineticCreator INPUTFILE OUTPUTFILE"+System.lineSeparator();
		// One call has too few arguments and the other has too many, so each prints the same usage
		// line once.
		assertEquals(usage+usage, printed.toString());
		assertFalse(out.exists());
	}

	@Test
	public void missingLibraryPrintsTheLoadError() throws Exception {
		for (String program : new String[] {"sbml.KineticCreator", "sbml.KineticCreator_new"}) {
			// Reuses this JVM's binary and class path so that the program classes are found, but
			// points the native library path at a missing directory so that libSBML cannot load.
			Process process = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-Djava.library.path=/nonexistent",
				"-cp", System.getProperty("java.class.path"), program, MODEL, folder.getRoot()+"/out.xml").start();
			assertEquals("Error: could not load the libSBML library"+System.lineSeparator(), new String(process.getErrorStream().readAllBytes()));
			// The child must exit with status 1 after printing the error.
			assertEquals(1, process.waitFor());
		}
	}
}
