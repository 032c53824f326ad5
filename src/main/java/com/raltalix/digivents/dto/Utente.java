/*
 * Holds one event user's profile so it can travel as JSON through Gson and between Android
 * components as a Parcelable. The no-argument constructor turns chat on and sets the insert type
 * to APP. The Parcel constructor and writeToParcel must handle the same fields in the same order,
 * since a Parcel keeps no field names. Some getters adjust values for display: email and picture
 * URL never return null, a relative picture path gets the CMS base address in front, and
 * getFullName falls back from name parts to the user field.
 */
package com.raltalix.digivents.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class Utente implements Parcelable {

    /**
     * Ways a user record can have been created. IdInsertType stores the long code, not the
     * constant's position, so each code must stay the same even if the constants are reordered.
     */
    public enum EvtUserInsertType {
        Undefined(0),
        CMS_Manual(1),		//inserito tramite il CMS
        CMS_Import(2),			//importato dal CMS
        RegistrationForm(3),
        API(4),
        APP(5),
        CheckIn(6);

        private final long value;

        private EvtUserInsertType(int value) {
            this.value = value;
        }

        public long getValue() { return value; }
    }

    @Expose
    private String User;
    @Expose
    private String Nome;
    @Expose
    private String Cognome;
    @Expose
    private String Email;
    @Expose
    private String Pass;
    @Expose
    private long IdEvento;
    @Expose
    private String PictureUrl;
    @Expose
    private Date DataScadenzaPassword;
    @Expose
    private Date DataCessazioneUtente;
    @Expose
    private String UDID;
    @Expose
    private String Azienda;
    @Expose
    private String Ruolo;
    @Expose
    private String Tag;
    @Expose
    private String QrCode;
    @Expose
    private String IdParse;
    @Expose
    private boolean CreatoInApp;
    @Expose
    private String Bio;
    @Expose
    private String Url;
    @Expose
    private String Twitter;
    @Expose
    private String Facebook;
    @Expose
    private String Linkedin;
    @Expose
    private String GooglePlus;
    @Expose
    private String Youtube;
    @Expose
    private String Instagram;
    @Expose
    private String groups;
    @Expose
    private long Id;
    @Expose
    private long IdInsertType;
    @Expose
    private boolean Chat;
    @Expose
    private boolean Partecipante;

    /**
     * These defaults hold for new objects. They also hold for any field a JSON payload leaves out
     * when Gson builds the object through this constructor. The Parcel constructor overwrites
     * both.
     */
    public Utente() {
        Chat = true;
        IdInsertType = EvtUserInsertType.APP.getValue();
    }

    public String getUser() {
        return User;
    }

    public void setUser(String user) {
        User = user;
    }

    public String getNome() {
        return Nome;
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    public String getCognome() {
        return Cognome;
    }

    public void setCognome(String cognome) {
        Cognome = cognome;
    }

    /**
     * A missing email comes back as an empty string, so callers can use string methods on the
     * result directly.
     */
    public String getEmail() {return Email == null ? "" : Email; }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPass() {
        return Pass;
    }

    public void setPass(String pass) {
        Pass = pass;
    }

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long idEvento) {
        IdEvento = idEvento;
    }

    public String getPictureUrl() {
        return PictureUrl == null ? "" : (PictureUrl.equalsIgnoreCase("icon-user") ? "" : ( !PictureUrl.isEmpty() && !PictureUrl.toLowerCase().startsWith("http") ? "https://cms.eventhub.example/" + PictureUrl : PictureUrl));
    }

    public void setPictureUrl(String pictureUrl) {
        PictureUrl = pictureUrl;
    }

    public Date getDataScadenzaPassword() {
        return DataScadenzaPassword;
    }

    public void setDataScadenzaPassword(Date dataScadenzaPassword) {
        DataScadenzaPassword = dataScadenzaPassword;
    }

    public Date getDataCessazioneUtente() {
        return DataCessazioneUtente;
    }

    public void setDataCessazioneUtente(Date dataCessazioneUtente) {
        DataCessazioneUtente = dataCessazioneUtente;
    }

    public String getUDID() {
        return UDID;
    }

    public void setUDID(String UDID) {
        this.UDID = UDID;
    }

    public String getAzienda() {
        return Azienda;
    }

    public void setAzienda(String azienda) {
        Azienda = azienda;
    }

    public String getRuolo() {
        return Ruolo;
    }

    public void setRuolo(String ruolo) {
        Ruolo = ruolo;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    public String getQrCode() {
        return QrCode;
    }

    public void setQrCode(String qrCode) {
        QrCode = qrCode;
    }

    public String getIdParse() {
        return IdParse;
    }

    public void setIdParse(String idParse) {
        IdParse = idParse;
    }

    public boolean isCreatoInApp() {
        return CreatoInApp;
    }

    public void setCreatoInApp(boolean creatoInApp) {
        CreatoInApp = creatoInApp;
    }

    public String getBio() {
        return Bio;
    }

    public void setBio(String bio) {
        Bio = bio;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getTwitter() {
        return Twitter;
    }

    public void setTwitter(String twitter) {
        Twitter = twitter;
    }

    public String getFacebook() {
        return Facebook;
    }

    public void setFacebook(String facebook) {
        Facebook = facebook;
    }

    public String getLinkedin() {
        return Linkedin;
    }

    public void setLinkedin(String linkedin) {
        Linkedin = linkedin;
    }

    public String getGooglePlus() {
        return GooglePlus;
    }

    public void setGooglePlus(String googlePlus) {
        GooglePlus = googlePlus;
    }

    public String getYoutube() {
        return Youtube;
    }

    public void setYoutube(String youtube) {
        Youtube = youtube;
    }

    public String getInstagram() {
        return Instagram;
    }

    public void setInstagram(String instagram) {
        Instagram = instagram;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public boolean isChat() {
        return Chat;
    }

    public void setChat(boolean chat) {
        Chat = chat;
    }

    public boolean isPartecipante() {
        return Partecipante;
    }

    public void setPartecipante(boolean partecipante) {
        Partecipante = partecipante;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
     * field on one side but not the other shifts every later read and corrupts the object.
     */
    public Utente(Parcel in) {
        User = in.readString();
        Nome = in.readString();
        Cognome = in.readString();
        Email = in.readString();
        Pass = in.readString();
        IdEvento = in.readLong();
        PictureUrl = in.readString();
        // Dates travel as epoch milliseconds, with 0 meaning none. Any value of 0 or below comes
        // back as null, so a date at or before the epoch is not restored.
        long d = in.readLong();
        if (d>0)
            DataScadenzaPassword = new Date(d);
        d = in.readLong();
        if (d>0)
            DataCessazioneUtente = new Date(d);
        UDID = in.readString();
        Azienda = in.readString();
        Ruolo = in.readString();
        Tag = in.readString();
        QrCode = in.readString();
        IdParse = in.readString();
        // Booleans are written as 1 or -1, so only a positive int reads back as true.
        CreatoInApp = in.readInt() > 0;
        Bio = in.readString();
        Url = in.readString();
        Twitter = in.readString();
        Facebook = in.readString();
        Linkedin = in.readString();
        GooglePlus = in.readString();
        Youtube = in.readString();
        groups = in.readString();
        Id = in.readLong();
        Chat = in.readInt() > 0;
        // Instagram, IdInsertType and Partecipante come after Chat here rather than next to the
        // related fields, which matches where writeToParcel puts them.
        Instagram = in.readString();
        IdInsertType = in.readLong();
        Partecipante = in.readInt() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns it, so null string fields come back as
        // null.
        dest.writeString(User);
        dest.writeString(Nome);
        dest.writeString(Cognome);
        dest.writeString(Email);
        dest.writeString(Pass);
        dest.writeLong(IdEvento);
        dest.writeString(PictureUrl);
        // a missing date is written as 0 so the reader stays aligned
        if (DataScadenzaPassword != null)
            dest.writeLong(DataScadenzaPassword.getTime());
        else
            dest.writeLong(0L);
        if (DataCessazioneUtente != null)
            dest.writeLong(DataCessazioneUtente.getTime());
        else
            dest.writeLong(0L);
        dest.writeString(UDID);
        dest.writeString(Azienda);
        dest.writeString(Ruolo);
        dest.writeString(Tag);
        dest.writeString(QrCode);
        dest.writeString(IdParse);
        dest.writeInt(CreatoInApp ? 1 : -1);
        dest.writeString(Bio);
        dest.writeString(Url);
        dest.writeString(Twitter);
        dest.writeString(Facebook);
        dest.writeString(Linkedin);
        dest.writeString(GooglePlus);
        dest.writeString(Youtube);
        dest.writeString(groups);
        dest.writeLong(Id);
        dest.writeInt(Chat ? 1 : -1);
        dest.writeString(Instagram);
        dest.writeLong(IdInsertType);
        dest.writeInt(Partecipante ? 1 : -1);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild Utente objects, single or in
     * arrays, from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Utente createFromParcel(Parcel in) {
            return new Utente(in);
        }

        @Override
        public Utente[] newArray(int size) {
            return new Utente[size];
        }
    };

    public String getFullName() {
        String cognome = getCognome() == null ? "" : getCognome();
        String nome = getNome() == null ? "" : getNome();
        // Joins name and surname with a space and trims the result. If that is empty, the user
        // field is used instead, and a null user gives "". For example, Nome "Anna" with Cognome
        // null gives "Anna", while both null with User "a.b" gives "a.b".
        String userName = (nome + " " + cognome).trim().isEmpty() ? getUser() : (nome + " " + cognome).trim();
        return userName == null ? "" : userName;
    }
}
