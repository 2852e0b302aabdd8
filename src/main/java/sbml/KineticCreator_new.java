package sbml;

import java.util.HashMap;

import org.sbml.libsbml.KineticLaw;
import org.sbml.libsbml.ListOfReactions;
import org.sbml.libsbml.ListOfSpeciesReferences;
import org.sbml.libsbml.Model;
import org.sbml.libsbml.ModifierSpeciesReference;
import org.sbml.libsbml.Parameter;
import org.sbml.libsbml.Reaction;
import org.sbml.libsbml.SBMLDocument;
import org.sbml.libsbml.SBMLReader;
import org.sbml.libsbml.SBMLWriter;
import org.sbml.libsbml.SpeciesReference;
import org.sbml.libsbml.XMLNode;

/**
 * This class creates fully parameterized kinetics for the reactions in a SBML model.
 **/
public class KineticCreator_new {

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
	private static final int CONVENIENCE_KINETICS = 4;
	
	/* statically load the SBML library */
	static {
		try {
			System.loadLibrary(SBML_LIB);
		} catch (Throwable e) {
			System.err.println(SBML_LIB_ERROR);
			System.exit(1);
		}
	}
	
	/* map for getting Id of the different kinetics, from their names */
	public static HashMap<String, Integer> getTypes() {
		
		// A new map is built on each call, so callers may change it freely. Michaelis-Menten has
		// no name here.
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("Mass Action", MASS_ACTION_KINETICS);
		map.put("Lin Log", LIN_LOG_KINETICS);
		map.put("Convenience", CONVENIENCE_KINETICS);
		return map;
	}

	
	public static void main(String[] args) {
		
		/* first of all, check whether program started with exactly 2 args. */
		if (args.length == 2) {
			addKinetics(args[0], args[1]);
		} else {
			System.out.println(USAGE);
		}
	}
	
	/* Inputs the SBML string and type of kinetics and outputs SBML string */
	public static String addKinetics (String stringsbml, Integer type) {
		
		/* read in the SBML file */
		SBMLReader reader = new SBMLReader();
		SBMLDocument document = reader.readSBMLFromString(stringsbml);
		
		/* create the kinetics */
		addKinetics(document.getModel(), type);

		// Now write the SBMLDocument to a string
		SBMLWriter writer = new SBMLWriter();
        
		// Only exceptions thrown while writing come back as "<error>message</error>" text instead
		// of propagating to the caller.
		try {
			return writer.writeToString(document); 
		}
		catch (Exception ex) {
			return "<error>" + ex.getMessage() + "</error>";
		}
		
	}
	
	/* Inputs the SBML string and outputs SBML string with kinetics already created */
	public static String addKinetics (String stringsbml) {
		
		/* read in the SBML file */
		SBMLReader reader = new SBMLReader();
		SBMLDocument document = reader.readSBMLFromString(stringsbml);
		
		/* create the kinetics */
		addKinetics(document.getModel(), LIN_LOG_KINETICS);

		SBMLWriter writer = new SBMLWriter();
		try {
			return writer.writeToString(document);
		}
		catch (Exception ex) {
			return "<error>" + ex.getMessage() + "</error>";
		}
	}

	/* Inputs the SBML File (String) and outputs SBML file with kinetics already created */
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
			addKinetics(document.getModel(), CONVENIENCE_KINETICS);
			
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
		case CONVENIENCE_KINETICS :
			addConvenienceKinetics(reaction);
			break;
		}	
	}
	
	private static void addMAKinetics(Reaction reaction) {
		
		/* create kinetic law object */
		KineticLaw kinetics = reaction.createKineticLaw();
		
		/* create substrate side of the equation */
		String kineticConstant = "k_"+reaction.getId();
		double defaultValue = 1d;
		Parameter parameter = kinetics.createParameter();
		parameter.setId(kineticConstant);
		parameter.setValue(defaultValue);
		
		StringBuffer formula = new StringBuffer();
		formula.append(kineticConstant);
		ListOfSpeciesReferences reactants = reaction.getListOfReactants();
		for (int i=0; i < reactants.size(); i++) {
			// The opening bracket is written only before the first reactant, and only for
			// reversible reactions, to match the closing bracket added after the products; a
			// reversible reaction without reactants opens it on the product side, as "*(1".
			// Irreversible A + 2 B in R gives "k_R*A*B^2.0", while reversible A <-> P gives
			// "k_R*(A-1/Keq_R*P)".
			if (i==0) { 
				formula.append("*");
				if (reaction.getReversible()) {
				formula.append("(");
				}
			}
			SpeciesReference reactant = (SpeciesReference) reactants.get(i);
			
			String id = reactant.getSpecies();
			if (i>0) { formula.append("*"); }
			double stoichiometry = reactant.getStoichiometry();
			if (stoichiometry == 1d) {
				formula.append(id);
			} else {
				formula.append(id + "^" + stoichiometry);
			}	
		}
		
		/* create product side of the equation */
		if (reaction.getReversible()) {
			String equilibriumConstant = "Keq_"+reaction.getId();
			parameter = kinetics.createParameter();
			parameter.setId(equilibriumConstant);
			parameter.setValue(defaultValue);
			if (reactants.size() == 0) { formula.append("*(1"); }
			formula.append("-1/"+equilibriumConstant);
			ListOfSpeciesReferences products = reaction.getListOfProducts();
			for (int i=0; i < products.size(); i++) {
				SpeciesReference product = (SpeciesReference) products.get(i);
				String id = product.getSpecies();
				double stoichiometry = product.getStoichiometry();
				if (stoichiometry == 1d) {
					formula.append("*"+ id);
				} else {
					formula.append("*" + id +"^"+stoichiometry);
				}
			}
			formula.append(")");
		}
		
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
		formula.append(r0+"*("+e+"/"+e0+")*(1");
		
		/* add the substrate stuff */
		ListOfSpeciesReferences reactants = reaction.getListOfReactants();
		for (int i=0; i < reactants.size(); i++) {
			SpeciesReference reactant = (SpeciesReference) reactants.get(i);
			String id = reactant.getSpecies();
			
			double S0 = reaction.getModel().getListOfSpecies().get(id).getInitialConcentration();
			// Species with an initial concentration not above zero are left out of the lin-log
			// sum, together with their E0 and reference parameters.
			if (S0 > 0) {
				double elasticity = reactant.getStoichiometry();
					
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
		
		/* add the product stuff */
		if (reaction.getReversible()) {
			ListOfSpeciesReferences products = reaction.getListOfProducts();
			for (int i=0; i < products.size(); i++) {
				SpeciesReference product = (SpeciesReference) products.get(i);
				String id = product.getSpecies();
				
				double S0 = reaction.getModel().getListOfSpecies().get(id).getInitialConcentration();
				if (S0 > 0) {		
					// Products get the negated stoichiometry as elasticity, for example -2.0 for
					// stoichiometry 2.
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
	
	
	private static void addConvenienceKinetics(Reaction reaction) {
		
		/* create kinetic law object */
		KineticLaw kinetics = reaction.createKineticLaw();
		
		/* create parameter Vmax for forward reaction */
		String Vmax = "Vmax_"+reaction.getId();
		double defaultValue = 1d;
		Parameter VmaxParam = kinetics.createParameter();
		VmaxParam.setId(Vmax);
		VmaxParam.setValue(defaultValue);
		
		/* create the formula */
		StringBuffer formula = new StringBuffer();
		StringBuffer numerator = new StringBuffer();
		StringBuffer denominator = new StringBuffer();
		numerator.append(Vmax);
		
		/* create the numerator for the forward reaction and the denominator (same for both forward and reverse) */
		ListOfSpeciesReferences reactants = reaction.getListOfReactants();
		for (int i=0; i < reactants.size(); i++) {
			SpeciesReference reactant = (SpeciesReference) reactants.get(i);
			double stoichiometry = reactant.getStoichiometry();
			String id = reactant.getSpecies();
			
			/* create parameter Km for every species */
			String Km = "K_"+id+"_"+reaction.getId();
			// Each reactant and product gets its own half-saturation parameter, "K_" plus the
			// species id plus "_" plus the reaction id, starting at 1. The numerator and
			// denominator terms share it.
			Parameter KmParam = kinetics.createParameter();
			KmParam.setId(Km);
			KmParam.setValue(defaultValue);
			numerator.append("*("+id+"/"+Km+")");
			if (stoichiometry != 1d) {
				numerator.append("^"+stoichiometry);
			}
			
			/* adding terms to the denominator */
			if (i>0) { 
				denominator.append("*");
			}
			denominator.append("(1");
			// This adds one term per power, from 1 up to the stoichiometry, so stoichiometry 2
			// gives "(1+ (A/K_A_R)+ (A/K_A_R)^2)". The int counter stops at the whole part, so 1.5
			// adds only the first power, and values below 1 leave "(1)".
			for (int j=1;j<=stoichiometry; j++) {
				denominator.append("+ ("+id+"/"+Km+")");
				if (j != 1) {
				denominator.append("^"+j);
				}
			}
			denominator.append(")");
		}
		
		/* create the parameters for the reverse reaction and add to the formula */
		if (reaction.getReversible()) {
			String Vmaxr = "Vmaxr_"+reaction.getId();
			Parameter VmaxrParam = kinetics.createParameter();
			VmaxrParam.setId(Vmaxr);
			VmaxrParam.setValue(defaultValue);
			// The reverse term is subtracted inside the numerator, and the products multiply only
			// Vmaxr.
			numerator.append("-"+Vmaxr);	
			if (reactants.size() == 0) { denominator.append("1"); }
			ListOfSpeciesReferences products = reaction.getListOfProducts();
			for (int i=0; i < products.size(); i++) {
				SpeciesReference product = (SpeciesReference) products.get(i);
				String id = product.getSpecies();
				double stoichiometry = product.getStoichiometry();
				
				/* create parameter Km for every species */
				String Km = "K_"+id+"_"+reaction.getId();
				Parameter KmParam = kinetics.createParameter();
				KmParam.setId(Km);
				KmParam.setValue(defaultValue);
				numerator.append("*("+id+"/"+Km+")");
				if (stoichiometry != 1d) {
					numerator.append("^"+stoichiometry);
				}
				
				/* adding terms to the denominator */
				if (i==0) {
					// The product factors are joined to the substrate factors with "+", giving
					// (substrate product) + (product product) - 1, where no reactants give the
					// substrate product 1. The "-1" appended below, only after products, makes
					// the constant 1 count once. For reversible A <-> P in R the result is
					// "(Vmax_R*(A/K_A_R)-Vmaxr_R*(P/K_P_R))/((1+ (A/K_A_R))+(1+ (P/K_P_R))-1)".
					denominator.append("+");
				} else {
					denominator.append("*");
				}
				denominator.append("(1");
				for (int j=1;j<=stoichiometry; j++) {
					denominator.append("+ ("+id+"/"+Km+")");
					if (j != 1) {
					denominator.append("^"+j);
					}
				}
				denominator.append(")");
			}
			if (products.size() > 0) { denominator.append("-1"); }
		}	
		// The denominator stays empty only for an irreversible reaction with no reactants. The
		// rate is then the bare numerator, for example "Vmax_R".
		if (denominator.length() == 0) {
			formula.append(numerator.toString());
		} else {
			formula.append("("+numerator.toString()+")/("+denominator.toString()+")");
		}
		
		/* adding terms to the formula according to the modifier*/
		ListOfSpeciesReferences modifiers = reaction.getListOfModifiers();
		// Modifier factors multiply the whole rate. The first child of the modifier's annotation
		// is matched case-insensitively: "inhibitor" appends "*(Ki_I_R/(I+Ki_I_R))", "activator"
		// appends "*(X/(X+Ka_X_R))", and any other text adds nothing. A modifier with no
		// annotation adds no factor and gets the annotation "unknown" written into the document.
		for (int i=0; i < modifiers.size(); i++) {
			ModifierSpeciesReference modifier = (ModifierSpeciesReference)modifiers.get(i);
			String id = modifier.getSpecies();
			XMLNode annotation = modifier.getAnnotation();
			if (annotation != null) {
			String type = annotation.getChild(0L).toString();
				if (type.equalsIgnoreCase("inhibitor")) {
					String Ki = "Ki_"+id+"_"+reaction.getId();
					Parameter KiParam = kinetics.createParameter();
					KiParam.setId(Ki);
					KiParam.setValue(defaultValue);
					formula.append("*("+Ki+"/("+id+"+"+Ki+"))");
				}
				else if (type.equalsIgnoreCase("activator")){
					String Ka = "Ka_"+id+"_"+reaction.getId();
					Parameter KaParam = kinetics.createParameter();
					KaParam.setId(Ka);
					KaParam.setValue(defaultValue);
					formula.append("*("+id+"/("+id+"+"+Ka+"))");
				}
			}
			else 
				modifier.setAnnotation("unknown");
		}
		
		/* set the formula */
		kinetics.setFormula(formula.toString());
	}
}
