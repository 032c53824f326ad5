/*
 * Holds one event's data and the settings an app uses to show it: names and descriptions, dates
 * with their short string forms, images, colors, visibility flags and keys for push and analytics
 * services. Setters store whatever they get; any normalising happens only when reading, so a field
 * may still hold null or a color without "#". Several string getters turn null into an empty
 * string, and the color getters also add a leading "#", so a stored "FF0000" reads back as
 * "#FF0000". Fields declared below the methods work like the others, since Java does not care
 * about member order.
 */
package com.raltalix.digivents.dto;

import java.util.Date;

public class Evento {
	private long Id;
	private String Denominazione;
	private long IdCliente;
	private String Sfondo;
	private String Header1;
	private String Header2;
	private String Header3;
	private String NominativoCliente;
	private String Splashscreen;
	private String FontColor;
	/**
	 * DataEvento and DataEventoShort are set separately; nothing here derives one from the other
	 * or keeps them matching, and the same holds for the end date pair.
	 */
	private Date DataEvento;
	private String DataEventoShort;
	private String LogoCredits;
	private String DenominazioneConLinguaDefault;
	private Date DataFineEvento;
	private String DataFineEventoShort;
	private String IconaEvento;
	/**
	 * Boolean flags default to false until set.
	 */
	private boolean EventoPrivato;
	private boolean Visibile;
	private String WebUrl;
	private String DescrizioneConLinguaDefault;
	private String Descrizione;
	private String Password;
	private String CoordinateEvento;
	private String ClienteEDenominazioneConLinguaDefault;
	private boolean AbilitaStatistiche;
	private boolean HasIOSApp;
	private boolean HasAndroidApp;
	private String EventPlaceDescription;
	
	private String OneSignalAppKey; //app ID di OneSignal
	private String OneSignalRESTKey; //api key di OneSignal
	private String Languages;
	private String TabBar; //barra di navigazione dell'app
	private String TopBar;
	private String BgCellColor;
	private String BgTextColor;
	private boolean Autenticazione;
	private String SfondoInterne;
	private String HeaderInterne;
	private String TopBarIconColor;
	private String CellFontColor;
	
	
	public String getDenominazione() {
		return Denominazione;
	}
	public void setDenominazione(String denominazione) {
		Denominazione = denominazione;
	}
	public long getIdCliente() {
		return IdCliente;
	}
	public void setIdCliente(long idCliente) {
		IdCliente = idCliente;
	}
	public String getSfondo() {
		return Sfondo;
	}
	public void setSfondo(String sfondo) {
		Sfondo = sfondo;
	}
	/**
	 * Returns "" instead of null, so callers can concatenate or call isEmpty without a null check;
	 * Header2, Header3 and HeaderInterne follow the same rule.
	 */
	public String getHeader1() {
		return (Header1 == null)? "": Header1;
	}
	public void setHeader1(String header1) {
		Header1 = header1;
	}
	public String getHeader2() {
		return (Header2 == null)? "": Header2;
	}
	public void setHeader2(String header2) {
		Header2 = header2;
	}
	public String getHeader3() {
		return (Header3 == null)? "": Header3;
	}
	public void setHeader3(String header3) {
		Header3 = header3;
	}
	public String getNominativoCliente() {
		return NominativoCliente;
	}
	public void setNominativoCliente(String nominativoCliente) {
		NominativoCliente = nominativoCliente;
	}
	public long getId() {
		return Id;
	}
	public void setId(long id) {
		Id = id;
	}
	public String getSplashscreen() {
		return Splashscreen;
	}
	public void setSplashscreen(String splashscreen) {
		Splashscreen = splashscreen;
	}
	/**
	 * Null becomes "", and an empty value stays empty instead of becoming a lone "#". A value
	 * already starting with "#" is returned unchanged, so "#ffffff" is not doubled, while "00AA00"
	 * becomes "#00AA00". The other color getters repeat these exact steps, so a change here should
	 * be made there too.
	 */
	public String getFontColor() {
		String fontColor = (FontColor == null)? "": FontColor;
		if (!fontColor.isEmpty() && !fontColor.startsWith("#")){
			fontColor = "#" + fontColor;
		} 
		return fontColor;  
	}
	public void setFontColor(String fontColor) {
		FontColor = fontColor;
	}
	public Date getDataEvento() {
		return DataEvento;
	}
	public void setDataEvento(Date dataEvento) {
		DataEvento = dataEvento;
	}
	/**
	 * Returns the raw field, null when unset; the field itself is declared at the end of the
	 * class.
	 */
	public String getGoogleAnalitics() {
		return GoogleAnalitics;
	}
	public void setGoogleAnalitics(String googleAnalitics) {
		GoogleAnalitics = googleAnalitics;
	}
	public String getDataEventoShort() {
		return DataEventoShort;
	}
	public void setDataEventoShort(String dataEventoShort) {
		DataEventoShort = dataEventoShort;
	}
	public String getLogoCredits() {
		return LogoCredits;
	}
	public void setLogoCredits(String logoCredits) {
		LogoCredits = logoCredits;
	}
	public String getDenominazioneConLinguaDefault() {
		return DenominazioneConLinguaDefault;
	}
	public void setDenominazioneConLinguaDefault(
			String denominazioneConLinguaDefault) {
		DenominazioneConLinguaDefault = denominazioneConLinguaDefault;
	}
	public Date getDataFineEvento() {
		return DataFineEvento;
	}
	public void setDataFineEvento(Date dataFineEvento) {
		DataFineEvento = dataFineEvento;
	}
	public String getDataFineEventoShort() {
		return DataFineEventoShort;
	}
	public void setDataFineEventoShort(String dataFineEventoShort) {
		DataFineEventoShort = dataFineEventoShort;
	}
	public String getIconaEvento() {
		return IconaEvento;
	}
	public void setIconaEvento(String iconaEvento) {
		IconaEvento = iconaEvento;
	}
	public boolean isEventoPrivato() {
		return EventoPrivato;
	}
	public void setEventoPrivato(boolean eventoPrivato) {
		EventoPrivato = eventoPrivato;
	}
	public boolean isVisibile() {
		return Visibile;
	}
	public void setVisibile(boolean visibile) {
		Visibile = visibile;
	}
	public String getWebUrl() {
		return WebUrl;
	}
	public void setWebUrl(String webUrl) {
		WebUrl = webUrl;
	}
	public String getDescrizioneConLinguaDefault() {
		return DescrizioneConLinguaDefault;
	}
	public void setDescrizioneConLinguaDefault(String descrizioneConLinguaDefault) {
		DescrizioneConLinguaDefault = descrizioneConLinguaDefault;
	}
	public String getDescrizione() {
		return Descrizione;
	}
	public void setDescrizione(String descrizione) {
		Descrizione = descrizione;
	}
	public String getPassword() {
		return Password;
	}
	public void setPassword(String password) {
		Password = password;
	}
	/**
	 * Returned as a plain string with no parsing; its setter sits further down with the other late
	 * setters.
	 */
	public String getCoordinateEvento() {
		return CoordinateEvento;
	}
	public String getClienteEDenominazioneConLinguaDefault() {
		return ClienteEDenominazioneConLinguaDefault;
	}
	public boolean isAbilitaStatistiche() {
		return AbilitaStatistiche;
	}
	public boolean isHasIOSApp() {
		return HasIOSApp;
	}
	public boolean isHasAndroidApp() {
		return HasAndroidApp;
	}
	public String getEventPlaceDescription() {
		return EventPlaceDescription;
	}
	/**
	 * Unlike the OneSignal getters below, the Parse key getters pass null through unchanged.
	 */
	public String getParseAppKey() {
		return ParseAppKey;
	}
	public void setParseAppKey(String parseAppKey) {
		ParseAppKey = parseAppKey;
	}
	public String getParseClientKey() {
		return ParseClientKey;
	}
	public void setParseClientKey(String parseClientKey) {
		ParseClientKey = parseClientKey;
	}
	/**
	 * Both OneSignal getters map null to "", so a missing key reads as empty rather than null.
	 */
	public String getOneSignalAppKey() {
		return (OneSignalAppKey == null)? "" : OneSignalAppKey;
	}
	public void setOneSignalAppKey(String oneSignalAppKey) {
		OneSignalAppKey = oneSignalAppKey;
	}
	public String getOneSignalRESTKey() {
		return (OneSignalRESTKey == null)? "" : OneSignalRESTKey;
	}
	public void setOneSignalRESTKey(String oneSignalRESTKey) {
		OneSignalRESTKey = oneSignalRESTKey;
	}
	public String getLanguages() {
		return Languages;
	}
	/**
	 * Null becomes "", but no "#" is added, unlike getTopBar.
	 */
	public String getTabBar() {
		return (this.TabBar == null)? "": this.TabBar;
	}
	/**
	 * Same null and "#" handling as getFontColor: "1E90FF" reads as "#1E90FF", null reads as "".
	 */
	public String getTopBar() {
		String topBar = (TopBar == null)? "": TopBar;
		if (!topBar.isEmpty() && !topBar.startsWith("#")){
			topBar = "#" + topBar;
		} 
		return topBar;  
	}
	/**
	 * Same steps as getFontColor; a stored "#ccc" is returned as is.
	 */
	public String getBgCellColor() {
		String bgCellColor = (this.BgCellColor == null)? "": this.BgCellColor;
		if (!bgCellColor.isEmpty() && !bgCellColor.startsWith("#")){
			bgCellColor = "#" + bgCellColor;
		} 
		return bgCellColor;  
	}
	public void setBgCellColor(String bgCellColor) {
		this.BgCellColor = bgCellColor;
	}
	/**
	 * Same steps as getFontColor: null or "" gives "", anything else gains a leading "#" if
	 * missing.
	 */
	public String getBgTextColor() {
		String bgTextColor = (this.BgTextColor == null)? "": this.BgTextColor;
		if (!bgTextColor.isEmpty() && !bgTextColor.startsWith("#")){
			bgTextColor = "#" + bgTextColor;
		} 
		return bgTextColor;  
	}
	public void setBgTextColor(String bgTextColor) {
		this.BgTextColor = bgTextColor;
	}
	public boolean isAutenticazione() {
		return Autenticazione;
	}
	public void setAutenticazione(boolean autenticazione) {
		Autenticazione = autenticazione;
	}
	public String getSfondoInterne() {
		return SfondoInterne;
	}
	public void setSfondoInterne(String sfondoInterne) {
		SfondoInterne = sfondoInterne;
	}
	public String getHeaderInterne() {
		return (HeaderInterne == null)? "": HeaderInterne;
	}
	public void setHeaderInterne(String headerInterne) {
		HeaderInterne = headerInterne;
	}
	/**
	 * Same steps as getFontColor, applied to TopBarIconColor.
	 */
	public String getTopBarIconColor() {
		String topBarIconColor = (TopBarIconColor == null)? "": TopBarIconColor;
		if (!topBarIconColor.isEmpty() && !topBarIconColor.startsWith("#")){
			topBarIconColor = "#" + topBarIconColor;
		} 
		return topBarIconColor;
	}
	public void setTopBarIconColor(String topBarIconColor) {
		TopBarIconColor = topBarIconColor;
	}
	
	/**
	 * Setters whose getters appear above; only their position differs, not their behavior.
	 */
	public void setCoordinateEvento(String coordinateEvento) {
		CoordinateEvento = coordinateEvento;
	}
	public void setClienteEDenominazioneConLinguaDefault(
			String clienteEDenominazioneConLinguaDefault) {
		ClienteEDenominazioneConLinguaDefault = clienteEDenominazioneConLinguaDefault;
	}
	public void setAbilitaStatistiche(boolean abilitaStatistiche) {
		AbilitaStatistiche = abilitaStatistiche;
	}
	public void setHasIOSApp(boolean hasIOSApp) {
		HasIOSApp = hasIOSApp;
	}
	public void setHasAndroidApp(boolean hasAndroidApp) {
		HasAndroidApp = hasAndroidApp;
	}
	public void setEventPlaceDescription(String eventPlaceDescription) {
		EventPlaceDescription = eventPlaceDescription;
	}
	public String getUrlAndroidApp() {
		return UrlAndroidApp;
	}
	public void setUrlAndroidApp(String urlAndroidApp) {
		UrlAndroidApp = urlAndroidApp;
	}
	public boolean isVisibleInGenericApp() {
		return VisibleInGenericApp;
	}
	public void setVisibleInGenericApp(boolean visibleInGenericApp) {
		VisibleInGenericApp = visibleInGenericApp;
	}
	public String getUrlIOSApp() {
		return UrlIOSApp;
	}
	public void setUrlIOSApp(String urlIOSApp) {
		UrlIOSApp = urlIOSApp;
	}
	/**
	 * Reads false until setArePushNotificationsEnabled(true) is called.
	 */
	public boolean isArePushNotificationsEnabled() {
		return arePushNotificationsEnabled;
	}
	public void setArePushNotificationsEnabled(boolean arePushNotificationsEnabled) {
		this.arePushNotificationsEnabled = arePushNotificationsEnabled;
	}
	public String getParseMasterKey() {
		return ParseMasterKey;
	}
	public void setParseMasterKey(String parseMasterKey) {
		ParseMasterKey = parseMasterKey;
	}
	public String getParseJavascriptKey() {
		return ParseJavascriptKey;
	}
	public void setParseJavascriptKey(String parseJavascriptKey) {
		ParseJavascriptKey = parseJavascriptKey;
	}
	public void setLanguages(String languages) {
		Languages = languages;
	}
	public void setTabBar(String tabBar) {
		this.TabBar = tabBar;
	}
	public void setTopBar(String topBar) {
		this.TopBar = topBar;
	}
	/**
	 * Same steps as getFontColor: "333333" reads as "#333333".
	 */
	public String getCellFontColor() {
		String value = (CellFontColor == null)? "": CellFontColor;
		if (!value.isEmpty() && !value.startsWith("#")){
			value = "#" + value;
		} 
		return value;
	}
	public void setCellFontColor(String value) {
		CellFontColor = value;
	}


	/**
	 * These fields are declared after the methods that use them; Java resolves them regardless of
	 * position, and their getters return null or false while unset.
	 */
	private String ParseAppKey; // parse.com app key
	private String ParseClientKey; // parse.com app clientkey
	private String UrlAndroidApp; 
	private boolean VisibleInGenericApp;
	private String UrlIOSApp;
	private boolean arePushNotificationsEnabled; //attiva o meno le push notification
	private String ParseMasterKey;
	private String ParseJavascriptKey;
	
	
	
	private String GoogleAnalitics; //per tracciamenti di google analitics


}
