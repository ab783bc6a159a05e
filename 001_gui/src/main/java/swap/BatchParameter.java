package swap;

/**
 * Klasse für Parameter der Stapelverarbeitung. Dies kann mit String Variablen erledigt werden allerdings wäre das System so schlechter zu warten aufgrund der vielen
 * Parameter...
 */
public class BatchParameter {
    
    /**
     * Status für das Batchprocessing 0 = Ausstehend 1 = simuliert gerade 2 = erledigt 4 = Fehler
     */
    public static final int PLANED = 0;
    /**
     * The numbers are not consecutive: 3 is unused and ERROR is 4.
     */
    public static final int SIMULATING = 1;
    public static final int DONE = 2;
    public static final int ERROR = 4;
    
    /**
     * Anzahl der Jahre die Simuliert werden soll
     */
    private int years;
    
    /**
     * Parameterdatei eines run
     */
    private String paramfile;
    
    /**
     * String mit Namen der simulierte Variante
     */
    private String newname;
    
    /**
     * String mit Namen der ursprungsvariante
     */
    private String variant;
    
    /**
     * aktueller Status
     */
    private int status = 0;
    
    /**
     * WASIM Schalter, true = aktiviert, false = deaktiviert
     */
    private boolean wasim;
    
    /**
     * bug, true = aktiviert, false = deaktiviert
     */
    private boolean bug;
    
    /**
     * Schalter zur Aktivierung des Altersmodell
     */
    private boolean mort_a;
    
    /**
     * Schalter für automatische Behandlung
     */
    private boolean auto;
    
    /**
     * Path zu einem WASIM Package.
     */
    private String wasimpath;
    
    /**
     * Suffix für wasim files, zB. Abschnitt, oder die Himmelsrichtung
     */
    private String wasim_file_suffix;
    
    /**
     * Bewertung aus oder anschalten
     */
    private boolean valuate;
    
    /**
     * Sollen Indizes berechnet und gespeichert werden?
     */
    private boolean saveind;
    
    /**
     * Sollen Auswertungen zum Thema Exiguity kalkuliert und gespeichert werden?
     */
    private boolean exeguity;
    
    /**
     * Szenario der automatischen Behandlung
     */
    private String auto_szenario;
    
    /**
     * Setzt das Klimaszenario in der Simulation
     */
    private String auto_climatic_sen;

    /**
     * Soll Auswertung auf FoE Standorten stattfinden?
     */
    private boolean foe;
    
    /**
     * Soll die Behandlung auf Basis eines Metadatenwertes von einem Bestand gemacht werden?
     */
    private boolean treatment_by_metadata = false;
    
    /**
     * Soll die Behandlung auf Basis einer Standard-Behandlungsdatenbank erfolgen?
     */
    private boolean treatment_by_std = false;
    
    /**
     * Standard Treatment Datenbank
     */
    private String stdPath;
    
    /**
     * Standard Landkreis für auswahl
     */
    private String stdCounty;
    
    /**
     * Faktor für die Behandlung
     */
    private double treatmentFactor;
    
    /**
     * Both constructors overwrite this through setParams, so the initializer only matters before
     * that call.
     */
    private boolean split5 = false;
   
    public BatchParameter(){
        // Defaults: zero years, empty strings, auto scenario "1", climatic scenario "0", no
        // standard database or county, and treatment factor 1.
        this.setParams(0, "", "", "", false, "", "", false, false, false, false, false, false, false, "1", "0", false, false, null, null, 1, false);
    }
    /**
     * Arguments go straight to setParams in the same order. Many neighbouring parameters share a
     * type, so swapped booleans or Strings still compile.
     */
    public BatchParameter(int years, String param, String newname, String varaint, boolean wasim, String wasimp,
            String wasim_suffix, boolean bug, boolean mort_a, boolean valuate, boolean auto, boolean saveind, boolean foe, boolean exeguity, String asen, String asen_Climatic, boolean tmeta, boolean treatmentByStd, String stdPath, String stdCounty, double treatmentFactor, boolean split5){       
        this.setParams(years, param, newname, varaint, wasim, wasimp, wasim_suffix, bug, mort_a, valuate, auto, saveind, foe, exeguity, asen,asen_Climatic, tmeta, treatmentByStd, stdPath, stdCounty, treatmentFactor, split5);
    }
    
    /**
     * Shape of the output, for example "neu<-basis (10 WASIM an) Status: ausstehend". Any status
     * other than 0, 1, 2 or 4 is shown as "unbekannt".
     */
    @Override
    public String toString(){
        String status_t = "unbekannt";
        switch(this.status){
            case BatchParameter.PLANED: status_t = "ausstehend"; break;
            case BatchParameter.SIMULATING: status_t = "wird simuliert"; break;
            case BatchParameter.DONE: status_t = "erledigt"; break;
            case BatchParameter.ERROR: status_t = "FEHLER"; break;
        }
        String wasimact = "WASIM aus";
        if (this.wasim){
            wasimact = "WASIM an";
        }      
        
        return newname + "<-" + variant + " (" + Integer.toString(this.years) + " " + wasimact + ") Status: " +  status_t;
    }
    /**
     * Setzt alle Parameter und den Status auf ausstehend.
     * @param years Anzahl der simulierten Jahre
     * @param param Path zur Parameterdatei der Variante
     * @param newname Name einer zu erzeugenden Variante
     * @param varaint Name einer existierenden Variante als Basis für die zu erzeugende
     * @param wasim boolean WASIM an oder aus.
     * @param wasimp String Path zum WASIM Package.
     * @param wasim_file_suffix Suffix für die WASIM Datenbank, zb für Abschnitte / Himmelsrichtungen
     * @param bug boolean BugModul an oder aus.
     * @param mort_a boolean Sollen Mortalitäten auf Basis von Alters berechnet werden?
     * @param valuate boolean Bewertung an oder aus.
     */
    public final void setParams(int years, String param, String newname, String varaint, boolean wasim, String wasimp, String wasim_file_suffix,
            boolean bug, boolean mort_a, boolean valuate, boolean auto, boolean saveind, boolean foe, boolean exeguity, String asen, String asen_Climatic, boolean treatmentByMetadata, boolean treatmentByStd, String stdPath, String stdCounty, double treatmentFactor, boolean split5){       
        // setParams is final because the constructors call it; a subclass override would otherwise
        // run before the subclass fields are set.
        this.setYears(years);
        this.setParamFile(param);
        this.setName(newname);
        this.setBaseVariant(varaint);
        this.setWASIMActive(wasim);
        this.setWASIMPath(wasimp);
        this.setWASIMFileSuffix(wasim_file_suffix);
        this.setBug(bug);
        this.setValuate(valuate);
        // Every call resets the status, so calling setParams on a finished entry marks it pending
        // again. The status is written directly, bypassing setStatus.
        this.status = BatchParameter.PLANED;
        this.setAutoTreatment(auto);
        this.setMortA(mort_a);
        this.setSaveIndices(saveind);
        this.setSaveExeguity(exeguity);
        this.setAutoSzenario(asen);
        this.setAutoClimaticSzenario(asen_Climatic);
        this.setFoE(foe);
        this.setTreatmentByMetadata(treatmentByMetadata);
        this.setTreatmentByStandard(treatmentByStd);
        this.setStdPath(stdPath);
        this.setStdCounty(stdCounty);
        this.setTreatmentFactor(treatmentFactor);
        this.setSplit5(split5);
    }
    
    /**
     * No range check; any double, including negative values, is stored.
     */
    public void setTreatmentFactor(double aflag){
        this.treatmentFactor = aflag;
    }
    
    public double getTreatmentFactor(){
        return this.treatmentFactor;
    }
        
    public void setTreatmentByMetadata(boolean aflag){
        this.treatment_by_metadata = aflag;
    }
    
    public boolean getTreatmentByMetadata(){
        return this.treatment_by_metadata;
    }
    
    public void setTreatmentByStandard(boolean aflag){
        this.treatment_by_std = aflag;
    }
    
    public boolean getTreatmentByStandard(){
        return this.treatment_by_std;
    }
        
    public void setStdPath(String aflag){
        this.stdPath = aflag;
    }
    
    public String getStdPath(){
        return this.stdPath;
    }
    
    public void setStdCounty(String aflag){
        this.stdCounty = aflag;
    }
    
    public String getStdCounty(){
        return this.stdCounty;
    }
        
    public void setAutoSzenario(String asen){
        this.auto_szenario = asen;
    }
    
    public String getAutoSzenario(){
        return this.auto_szenario;
    }
    
    public void setFoE(boolean foe){
        this.foe = foe;
    }
    
    public boolean getFoE(){
        return this.foe;
    }
    
    public void setAutoClimaticSzenario(String asen_c){
        this.auto_climatic_sen = asen_c;
    }
    
    public String getAutoClimaticSzenario(){
        return this.auto_climatic_sen;
    }
    
    public void setSaveExeguity(boolean saveexeguity){
        this.exeguity = saveexeguity;
    }
    
    public boolean getSaveExeguity(){
        return this.exeguity;
    }
    
    
    public void setMortA(boolean aflag){
        this.mort_a = aflag;
    }
    
    public boolean getMortA(){
        return this.mort_a;
    }
    
    public void setWASIMFileSuffix(String wasim_f){
        this.wasim_file_suffix = wasim_f;
    }
    
    public String getWASIMFileSuffix(){
        return this.wasim_file_suffix;
    }
    
    public void setValuate(boolean val){
        this.valuate = val;
    }
    
    public boolean getvaluate(){
        return this.valuate;
    }
    
    public void setBug(boolean b){
        this.bug = b;
    }
    
    public boolean getBug(){
        return this.bug;
    }
        
    public void setWASIMPath(String wasimpath){
        this.wasimpath = wasimpath;
    }
    
    public String getWASIMPath(){
        return this.wasimpath;
    }
    
    /**
     * Not validated; negative or zero years are stored and shown in toString unchanged.
     */
    public void setYears(int y){
        this.years = y;
    }
    
    public int getYears(){
        return this.years;
    }
    
    public void setParamFile(String path){
        this.paramfile = path;
    }
    
    public String getParamFile(){
        return this.paramfile;
    }
    
    public void setName(String name){
        this.newname = name;
    }
    
    public String getName(){
        return this.newname;
    }
    
    public void setBaseVariant(String v){
        this.variant = v;
    }
    
    public String getBaseVaraint(){
        return this.variant;
    }
    
    /**
     * Only 0 to 2 and 4 are stored; every other value becomes -1, which toString reports as unknown.
     */
    public void setStatus(int s){
        if((s >= 0 && s <= 2) || s == BatchParameter.ERROR)
            this.status = s;
        else this.status = -1;
    }

    public int getStatus(){
        return this.status;
    }
    
    public void setWASIMActive(boolean aflag){
        this.wasim = aflag;
    }
    
    public boolean isWASIMActivated(){
        return this.wasim;
    }
    
    public void setAutoTreatment(boolean aflag){
        this.auto = aflag;
    }
    
    public boolean isAutoTreatment(){
        return this.auto;
    }
    
    public void setSaveIndices(boolean b){
        this.saveind = b;
    }
    
    public boolean getSaveIndices(){
        return this.saveind;
    }
    
    public boolean isSplit5() {
        return split5;
    }

    public void setSplit5(boolean split5) {
        this.split5 = split5;
    }
    
}
