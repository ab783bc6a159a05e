package swap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Klasse für Batchfile Parameter. Zum Beispiel für Typ, Jahre usw usf...
 */
public class BatchFile {
    
    // Merken, bei NEUEN Parametern die hier stehen
    // mit der Methode checkParams wird geprüft ob der Parameter im Batch Dokument gültig ist.
    public static final String COMMENT_REGEX = "\\A[#!-].*";
    /**
     * Every key name a batch line may use needs a constant here and an entry in the constructor's
     * list; checkParams logs any key missing from that list as a bad parameter.
     */
    public static final String TYPE = "TYPE";
    public static final String WPP_FILE = "WPP_FILE";    
    public static final String BASE_VAR = "BASE_VAR";
    public static final String SORT_FILE = "SORT_FILE";
    public static final String OUT_PART = "OUT_PART";
    
    public static final String WITH_BARK = "WITH_BARK";
    public static final String ROUND = "ROUND";
    public static final String HUBER = "HUBER";
    
    public static final String LAYER_TYPE = "LAYER_TYPE";
    public static final String FOE = "FOE";
    public static final String UPDATE_LAYER = "UPDATE_LAYER"; 
    public static final String STORM_RISK = "STORM_RISK";
    public static final String SIM = "SIM";
    public static final String YEARS = "YEARS";    
    public static final String SPLIT5 = "SPLIT5";
    public static final String UNTIL = "UNTIL";
    public static final String NEW_VAR = "NEW_VAR";
    
    public static final String DELETE_IF_EXISTS = "DELETE_IF_EXISTS";
    public static final String TREEHEIGHT_SERVICE_CLIENT = "TREEHEIGHT_SERVICE_CLIENT";
    public static final String SAVE_VALUATE = "SAVE_VALUATE";    
    public static final String SAVE_INDICES = "SAVE_INDICES";
    public static final String SAVE_FOE = "SAVE_FOE";
    public static final String SAVE_EXIGUITY = "SAVE_EXIGUITY";
    public static final String USE_FIX_OUT = "USE_FIX_OUT";
    public static final String N_THREADS = "N_THREADS";
    public static final String BUFFER_SIZE = "BUFFER_SIZE";
    public static final String TREATMENT_PERCENTAGE = "TREATMENT_PERCENTAGE";
    public static final String STD_TREATMENT_DATABASE = "STD_TREATMENT_DATABASE";
    public static final String STD_TREATMENT_COUNTY = "STD_TREATMENT_COUNTY";
    public static final String PARAM_FILE = "PARAM_FILE";
    
    /**
     * Known key names; checkParams compares keys against them exactly and case-sensitively.
     */
    private final ArrayList<String> allParams;
    /**
     * Fills up over the object's lifetime with every NEW_VAR value seen by checkParams. Duplicates
     * are kept, and nothing is ever removed.
     */
    private final ArrayList<String> newVars = new ArrayList<>(20);
    private static final Logger LOGGER = Logger.getLogger(BatchFile.class.getName());
    
    public BatchFile(){
        
        // The capacity is only a starting size; thirty names are added below and the list grows as
        // needed.
        this.allParams = new ArrayList<>(29);
        // alle möglichen Parameter hinzufügen
        this.allParams.add(TYPE);
        this.allParams.add(WPP_FILE);        
        this.allParams.add(BASE_VAR);
        this.allParams.add(SORT_FILE);
        this.allParams.add(OUT_PART);        
        
        this.allParams.add(WITH_BARK);
        this.allParams.add(ROUND);
        this.allParams.add(HUBER);
        
        this.allParams.add(LAYER_TYPE);
        this.allParams.add(FOE);        
        this.allParams.add(UPDATE_LAYER);  
        this.allParams.add(STORM_RISK);
        this.allParams.add(SIM);
        this.allParams.add(YEARS);        
        this.allParams.add(UNTIL);        
        this.allParams.add(NEW_VAR);
        
        this.allParams.add(DELETE_IF_EXISTS);
        this.allParams.add(TREEHEIGHT_SERVICE_CLIENT);
        this.allParams.add(SAVE_VALUATE);
        this.allParams.add(SAVE_INDICES);
        this.allParams.add(SAVE_FOE);
        this.allParams.add(SAVE_EXIGUITY);
        this.allParams.add(USE_FIX_OUT);
        this.allParams.add(N_THREADS);
        this.allParams.add(BUFFER_SIZE);
        this.allParams.add(TREATMENT_PERCENTAGE);
        this.allParams.add(STD_TREATMENT_DATABASE);
        this.allParams.add(STD_TREATMENT_COUNTY);
        this.allParams.add(PARAM_FILE);
        // Order in this list carries no meaning, since it is only queried with contains.
        this.allParams.add(SPLIT5);
        
    }
    /**
     * Prüft ob für einen Variantennamen bereits eine Simulation ausgeführt worden ist oder nicht. Wichtig um Aufeinanderfolgende Simulationen verknüpfen zu können,
     * zb. bei Operationen auf NewVars.
     * @param vn Name der Variante
     * @return true falls in vorherigen Iterationen eine neue Variante nach diesem Namen angelegt worden ist.
     */
    public boolean isVariantSimulatedBefore(String vn){
       // Exact, case-sensitive match against NEW_VAR values recorded by earlier checkParams calls.
       // Before any such call this always returns false.
       return this.newVars.contains(vn);
    }
    /**
     * Methode zur Prüfung, ob ein neuer Variantenname verwendet werden darf.
     * @param name String, Name der Variante
     * @param current Stringliste mit Variantennamen.
     * @return boolean, true wenn der Name passt, false wenn der Name nicht nutzbar ist.
     */
    public boolean checkVariantName(String name, ArrayList<String> current){
        // hat der name eine falsche länge?
        if (name == null || name.length() == 0){
            // Null and empty names are rejected before any other check.
            return false;
        }
        // Thirty characters is the longest accepted name; a 31-character name fails.
        if (name.length() > 30){
            return false;
        }
        // falsche zeichen
        String regex = "[a-z][a-z_0-9]*";
        // enthält der Name schon existierende Variantennamen
        if(current != null){
            // Duplicate and character checks apply only when a list is given; with null, any name
            // of 1 to 30 characters passes. The regex must match the whole name: "v_2020" passes,
            // while "V1", "2v" and "a-b" fail.
            if (current.contains(name) || name.contains(" ") || !name.matches(regex)){
                return false;            
            }
        }  
        return true;
    }

    /**
     * Parst einen Int-Wert aus einer HashMap mit Parametern
     * @param m HashMap mit Parametern und deren String Values
     * @param key Key für den gewünschten Wert
     * @param stdVal Standardwert, wenn der Parameter fehlt oder nicht geparst werden konnte.
     * @return int wert des Strings zu key, wenn fehlgeschlagen wird stdVal zurückgegeben.
     */
    public int getParamInt(HashMap <String, String> m, String key, int stdVal){
        // stdVal is returned when the key is absent or its value does not parse. A key stored
        // without a value, or a value out of int range such as "3000000000", also falls back and
        // is logged.
        int result = stdVal;
        if (m.containsKey(key)){
            try{
                result = Integer.parseInt(m.get(key));
            } catch (NumberFormatException ex){
                BatchFile.LOGGER.log(Level.SEVERE, "Integer parsing faild for parameter {0} ''{1}''. Using std. value {2}.", new Object[]{key, m.get(key), stdVal});
            }            
        }

        return result;
    }
    /**
     * Analog getParamInt nur für double Parameter
     * @param m HashMap mit Parametern und deren String Values
     * @param key Key für den gewünschten Wert
     * @param stdVal Standardwert, wenn der Parameter fehlt oder nicht geparst werden konnte.
     * @return double wert des Strings zu key, wenn fehlgeschlagen wird stdVal zurückgegeben.
     */
    public double getParamDouble(HashMap <String, String> m, String key, double stdVal){
        double result = stdVal;
        if (m.containsKey(key)){
            try{
                // Only a dot is accepted as decimal separator, so "0,5" falls back to stdVal with
                // a log entry, while "1e3" parses as 1000.0.
                result = Double.parseDouble(m.get(key));
            } catch (NumberFormatException | NullPointerException ex){
                BatchFile.LOGGER.log(Level.SEVERE, "Double parsing faild for parameter {0} ''{1}''. Using std. value {2}.", new Object[]{key, m.get(key), stdVal});
            }            
        }

        return result;
    }
    /**
     * Parst eine Parameterzeile der Form KEY=VALUE;KEY=VALUE;...
     * @param param String der Parameterzeile
     * @return HashMap mit Key/Value Paaren; Einträge ohne '=' werden mit dem Wert null abgelegt
     */
    public HashMap <String, String> parseParams(String param){
        HashMap <String, String> params = new HashMap <>(5);
        // String.split drops trailing empty parts, so a trailing ';' adds no entry.
        String[] sa = param.split(";");
        for(String ss : sa){
            if (ss.contains("=")){
                // A part with '=' may have an empty value: "KEY=" is stored with an empty
                // string. With "A=B=C" only "B" is kept.
                String[] nameValue = ss.split("=", -1); 
                // Keys with a value are uppercased and trimmed, so "years = 10" is stored as
                // YEARS="10". A repeated key overwrites the earlier value.
                params.put(nameValue[0].toUpperCase().trim(), nameValue[1].trim()); 
            } else {
                // Keys without a value are trimmed but not uppercased, so they only match the
                // constants if written in upper case.
                params.put(ss.trim(), null); // nur ein parmater, kein wert
            }
        }
        return params;
    }
    /**
     * Prüft ob alle Keys einer HashMap valide Parameter sind, gibt gegebenenfalls eine Warnung über den Logger aus.
     * @param map HashMap<String, String>
     */
    public void checkParams(HashMap <String, String> map){
        // check ob es nur richtige parameter sind
        Iterator<String> it = map.keySet().iterator();
        // Unknown keys are only logged; the map is left unchanged and processing goes on.
        String paramName;
        while(it.hasNext()){
            paramName = it.next();
            if (paramName.equals(BatchFile.NEW_VAR)){ // auf neue Vars prüfen um sequenziell simulieren zu können, wenn dasselbe Package beim nächsten cycle wieder verwendet wird...
                // Recorded before the validity check, on every call. Checking the same map twice
                // records the name twice.
                this.newVars.add(map.get(BatchFile.NEW_VAR));
            }
            if(!this.allParams.contains(paramName)){
                BatchFile.LOGGER.log(Level.WARNING, "bad parameter detected: {0}", paramName);
            }

        }
    }
}
