package sbml;

import org.sbml.libsbml.KineticLaw;
import org.sbml.libsbml.ListOfReactions;
import org.sbml.libsbml.ListOfSpeciesReferences;
import org.sbml.libsbml.Model;
import org.sbml.libsbml.Parameter;
import org.sbml.libsbml.Reaction;
import org.sbml.libsbml.SBMLDocument;
import org.sbml.libsbml.SBMLReader;
import org.sbml.libsbml.SBMLWriter;
import org.sbml.libsbml.SpeciesReference;

/**
 * This class creates fully parameterized kinetics for the reactions in a SBML model.
 **/
public class KineticCreator {
	
	/* The name of the SBML library. */
	private static final String SBML_LIB = "sbmlj";
	
	/* An error message that is displayed when the libSBML library could not be loaded. */
	private static final String SBML_LIB_ERROR = "Error: could not load the libSBML library";
	
	/* a usage message string */
	private static final String USAGE = "Usage: KineticCreator INPUTFILE OUTPUTFILE";
	
	/* Ids for different kinetics*/
	private static final int MASS_ACTION_KINETICS = 1;
	private static final int MICHAELIS_MENTEN_KINETICS = 2;
	private static final int LIN_LOG_KINETICS = 3;
	
	/* statically load the SBML library */
	static {
		try {
			System.loadLibrary(SBML_LIB);
		} catch (Throwable e) {
			System.err.println(SBML_LIB_ERROR);
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		
		/* first of all, check whether program started with exactly 2 args. */
		if (args.length == 2) {
			addKinetics(args[0], args[1]);
		} else {
			System.out.println(USAGE);
		}
	}
	
	public static void addKinetics(String inputfile, String outputfile) {
		
			/* read in the SBML file */
			SBMLReader reader = new SBMLReader();
			SBMLDocument document = reader.readSBML(inputfile);
			
			/* stop with the read errors when the file gave no model */
			if (document.getModel() == null) {
				document.printErrors();
				System.exit(1);
			}
			
			/* create the kinetics */
			addKinetics(document.getModel(), LIN_LOG_KINETICS);
			
			/* write out the SBML file */
			SBMLWriter writer = new SBMLWriter();
			writer.writeSBML(document, outputfile);
	}
	
	private static void addKinetics(Model model, int kineticsType) {
		
		/* walk along all reactions */
		ListOfReactions reactions = model.getListOfReactions();
		for (int i = 0; i < reactions.size(); i++) {
			Reaction reaction = reactions.get(i);
			
			/* create kinetics for reaction */
			addKinetics(reaction, kineticsType);
		}
	}
	
	private static void addKinetics(Reaction reaction, int kineticsType) {
		
		/* dispatch according to kinetics type */
		switch (kineticsType) {
		case MASS_ACTION_KINETICS :
			addMAKinetics(reaction);
			break;
		case MICHAELIS_MENTEN_KINETICS :
			addMMKinetics(reaction);
			break;
		case LIN_LOG_KINETICS :
			addLLKinetics(reaction);
			break;
		}	
	}
	
	private static void addMAKinetics(Reaction reaction) {
		
		/* create kinetic law object */
		KineticLaw kinetics = reaction.createKineticLaw();
		
		/* create substrate side of the equation */
		String kineticConstant = "k_"+reaction.getId();
		// Every generated parameter starts at 1.
		double defaultValue = 1d;
		Parameter parameter = kinetics.createParameter();
		parameter.setId(kineticConstant);
		parameter.setValue(defaultValue);
		
		StringBuffer formula = new StringBuffer();
		// Mass action is the rate constant times the reactant powers, minus 1/Keq times the
		// product powers when the reaction is reversible; no reactants give the factor 1. For
		// A + 2 B <-> P in reaction R this gives "k_R*(A*B^2.0-1/Keq_R*P)".
		formula.append(kineticConstant+"*(");
		ListOfSpeciesReferences reactants = reaction.getListOfReactants();
		for (int i=0; i < reactants.size(); i++) {
			SpeciesReference reactant = (SpeciesReference) reactants.get(i);
			double stoichiometry = reactant.getStoichiometry();
			String id = reactant.getSpecies();
			if (i>0) { formula.append("*"); }
			formula.append(id);
			// An exponent is written only when the stoichiometry is not exactly 1. It is written
			// as Java double text, so 2 becomes "^2.0".
			if (stoichiometry != 1d) {
				formula.append("^"+stoichiometry);
			}	
		}
		if (reactants.size() == 0) { formula.append("1"); }
		
		/* create product side of the equation */
		if (reaction.getReversible()) {
			String equilibriumConstant = "Keq_"+reaction.getId();
			parameter = kinetics.createParameter();
			parameter.setId(equilibriumConstant);
			parameter.setValue(defaultValue);
			formula.append("-1/"+equilibriumConstant);
			ListOfSpeciesReferences products = reaction.getListOfProducts();
			for (int i=0; i < products.size(); i++) {
				SpeciesReference product = (SpeciesReference) products.get(i);
				double stoichiometry = product.getStoichiometry();
				String id = product.getSpecies();
				formula.append("*"+id);
				if (stoichiometry != 1d) {
					formula.append("^"+stoichiometry);
				}
			}
		}
		
		formula.append(")");
		kinetics.setFormula(formula.toString());
		
	}
	
	private static void addMMKinetics(Reaction reaction) {
		
		
		
	}
	
	private static void addLLKinetics(Reaction reaction) {
		
		/* create kinetic law object */
		KineticLaw kinetics = reaction.createKineticLaw();
		
		/* create the parameters */
		double defaultValue = 1d;
		
		String r0 = "r0_"+reaction.getId();
		Parameter r0_param = kinetics.createParameter();
		r0_param.setId(r0);
		r0_param.setValue(defaultValue);
		
		String e = "e_"+reaction.getId();
		Parameter e_param = kinetics.createParameter();
		e_param.setId(e);
		e_param.setValue(defaultValue);
		
		String e0 = "e0_"+reaction.getId();
		Parameter e0_param = kinetics.createParameter();
		e0_param.setId(e0);
		e0_param.setValue(defaultValue);
		
		/* create the kinetic law */
		StringBuffer formula = new StringBuffer();
		// This builds r0*(e/e0)*(1 + the sum of E0*log(X/X0)). For reaction R with substrate A and
		// product P, both present at the start, the result is
		// "r0_R*(e_R/e0_R)*(1+E0_A_R*log(A/A0_R)+E0_P_R*log(P/P0_R))". The bracket opened here is
		// closed after both loops.
		formula.append(r0+"*("+e+"/"+e0+")*(1");
		
		/* add the substrate stuff */
		ListOfSpeciesReferences reactants = reaction.getListOfReactants();
		for (int i=0; i < reactants.size(); i++) {
			SpeciesReference reactant = (SpeciesReference) reactants.get(i);
			String id = reactant.getSpecies();
			
			double S0 = reaction.getModel().getListOfSpecies().get(id).getInitialConcentration();
			// Species whose initial concentration is zero or below get no term and no parameters,
			// so the log never takes a zero reference value. A reaction with no terms left keeps
			// the formula "r0_R*(e_R/e0_R)*(1)".
			if (S0 > 0) {
				double elasticity = reactant.getStoichiometry();
					
				String E0 = "E0_"+id+"_"+reaction.getId();
				Parameter E0_param = kinetics.createParameter();
				E0_param.setId(E0);
				E0_param.setValue(elasticity);
				
				// The reference concentration parameter id is the species id, then "0_", then the
				// reaction id. It holds the species' initial concentration.
				String S = id+"0_"+reaction.getId();
				Parameter S_param = kinetics.createParameter();
				S_param.setId(S);
				S_param.setValue(S0);
		        	
				formula.append("+"+E0+"*log("+id+"/"+S+")");
			}
		}
		
		/* add the product stuff */
		if (reaction.getReversible()) {
			ListOfSpeciesReferences products = reaction.getListOfProducts();
			for (int i=0; i < products.size(); i++) {
				SpeciesReference product = (SpeciesReference) products.get(i);
				String id = product.getSpecies();
				
				double S0 = reaction.getModel().getListOfSpecies().get(id).getInitialConcentration();
				if (S0 > 0) {		
					// Product elasticities take the negated stoichiometry, so a product with
					// stoichiometry 2 gets E0 = -2.0. Substrates keep the positive value.
					double elasticity = -product.getStoichiometry();
					
					String E0 = "E0_"+id+"_"+reaction.getId();
					Parameter E0_param = kinetics.createParameter();
					E0_param.setId(E0);
					E0_param.setValue(elasticity);
				
					String S = id+"0_"+reaction.getId();
					Parameter S_param = kinetics.createParameter();
					S_param.setId(S);
					S_param.setValue(S0);
				
					formula.append("+"+E0+"*log("+id+"/"+S+")");
				}
			}
		}
		
		formula.append(")");
		
		/* set the formula */
		kinetics.setFormula(formula.toString());
	}
}
