/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.domain.user;

import com.thoughtworks.xstream.XStream;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/** An account as the server hands it out: a copy, so that later changes on the server do not show in it. */
public class User {
    private int id;
    private String name;
    private boolean subscriber;
    private boolean trial;
    private boolean keepLogin;
    private int activePlan;
    private Date expiresDate;

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public User(User other) {
        this(other.id, other.name);
        set(other.subscriber, other.trial, other.activePlan, other.expiresDate);
    }

    /** Sets the membership; only the stand-in's own test-only calls use it. */
    public void set(boolean subscriber, boolean trial, int activePlan, Date expiresDate) {
        this.subscriber = subscriber;
        this.trial = trial;
        this.activePlan = activePlan;
        this.expiresDate = expiresDate;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSubscriber() {
        return subscriber;
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean isKeepLogin() {
        return keepLogin;
    }

    public int getActivePlan() {
        return activePlan;
    }

    public Date getExpiresDate() {
        return expiresDate;
    }

    /** The user as XML, as the launcher stores it and reads it back with XStream. */
    public String getSignedObjectXML() {
        return new XStream().toXML(this);
    }

    /** A digest of the XML: the launcher only stores it. */
    public byte[] getSignedObjectSig() {
        try {
            return MessageDigest.getInstance("SHA-256").digest(getSignedObjectXML().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException X) {
            throw new IllegalStateException(X);
        }
    }
}
