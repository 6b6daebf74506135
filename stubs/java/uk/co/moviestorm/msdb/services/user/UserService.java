/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.services.user;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.moviestorm.msdb.domain.contentpack.ContentPack;
import uk.co.moviestorm.msdb.domain.user.Licence;
import uk.co.moviestorm.msdb.domain.user.LicenceConditions;
import uk.co.moviestorm.msdb.domain.user.Publisher;
import uk.co.moviestorm.msdb.domain.user.PublisherLicence;
import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.exceptions.DatabaseException;
import uk.co.moviestorm.msdb.exceptions.FactoryException;
import uk.co.moviestorm.msdb.services.contentpack.ContentPackServiceFactory;

/**
 * Accounts, membership, points, purchases, messages and hardware reports, held in memory.
 * Sign-in refuses a name that has no account; its first sign-in sets the password. Billing answers unpaid:
 * no wallet is open, so nothing can be bought, and a pack is licensed only once it is bought with points.
 * Only the test-only calls at the end make accounts, open wallets or grant licences.
 */
public class UserService {
    private final Map<String, User> accounts = new HashMap<String, User>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<Integer, Integer> wallets = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> unreadMessages = new HashMap<Integer, Integer>();
    private final Set<String> freeWeeks = new HashSet<String>();
    private final Map<Integer, Map<String, Licence>> licences = new HashMap<Integer, Map<String, Licence>>();
    private final Set<Integer> publishers = new HashSet<Integer>();
    private final List<String> hardwareReports = new ArrayList<String>();

    public synchronized User checkLoginCredentials(String name, String password) throws DatabaseException {
        if (name == null || name.length() == 0 || password == null || password.length() == 0) {
            return null;
        }
        if (!accounts.containsKey(name)) {
            return null;
        }
        String known = passwords.get(name);
        if (known == null) {
            passwords.put(name, password);
        } else if (!known.equals(password)) {
            return null;
        }
        return new User(account(name));
    }

    public synchronized User get(int id) throws DatabaseException {
        for (User user : accounts.values()) {
            if (user.getId() == id) {
                return new User(user);
            }
        }
        throw new DatabaseException("No account " + id);
    }

    public synchronized List<Licence> getLicences(User user) throws DatabaseException {
        Map<String, Licence> held = licences.get(user.getId());
        return held != null ? new ArrayList<Licence>(held.values()) : new ArrayList<Licence>();
    }

    public synchronized PublisherLicence getPublisherLicence(User user) throws DatabaseException {
        return publishers.contains(user.getId()) ? new PublisherLicence(("Publisher licence of " + user.getName()).getBytes()) : null;
    }

    public synchronized int getPoints(int id) throws DatabaseException {
        Integer points = wallets.get(id);
        return points != null ? points : 0;
    }

    public synchronized boolean hadFreeContentPack(User user, ContentPack pack) throws DatabaseException {
        return freeWeeks.contains(user.getId() + "/" + pack.getProductId());
    }

    /** Type 0 buys outright at the loyalty-point price, 1 rents for a day, 2 for a month, 3 is the free week. */
    public synchronized void buyLicence(User user, String productId, int type) throws DatabaseException, FactoryException {
        ContentPack pack = ContentPackServiceFactory.getInstance().getService().get(productId);
        if (pack == null) {
            throw new DatabaseException(productId + " is not in the catalogue.");
        }
        Integer points = wallets.get(user.getId());
        if (points == null) {
            throw new DatabaseException("Payments are not available: no points can be spent.");
        }
        if (type == 3 && hadFreeContentPack(user, pack)) {
            throw new DatabaseException("The free week of " + productId + " has been used already.");
        }
        if (!pack.isRentable() && (type == 1 || type == 2)) {
            throw new DatabaseException(productId + " cannot be rented.");
        }
        int cost = type == 0 ? pack.getLoyaltyPointPrice() : type == 1 ? pack.getDayRentalPrice() : type == 2 ? pack.getMonthRentalPrice() : 0;
        if (cost > points) {
            throw new DatabaseException("Not enough points: " + productId + " costs " + cost + " MSP, you have " + points + " MSP.");
        }
        wallets.put(user.getId(), points - cost);
        if (type == 3) {
            freeWeeks.add(user.getId() + "/" + productId);
        }
        Calendar expires = Calendar.getInstance();
        expires.add(type == 1 ? Calendar.DATE : type == 2 ? Calendar.MONTH : Calendar.WEEK_OF_YEAR, 1);
        license(user, productId, type == 0 ? null : expires.getTime());
    }

    /** Records the licence, in place of any earlier one for the pack; no expiry date means it is bought outright. */
    private void license(User user, String productId, Date expires) {
        Map<String, Licence> held = licences.get(user.getId());
        if (held == null) {
            held = new LinkedHashMap<String, Licence>();
            licences.put(user.getId(), held);
        }
        String text = "Licence of " + productId + " for " + user.getName() + (expires != null ? " until " + expires : " for ever");
        held.put(productId, new Licence(productId, expires != null ? new LicenceConditions(expires) : null,
                new Publisher("ZenvaRix"), text.getBytes()));
    }

    public synchronized int getUnreadMessageCount(User user) throws DatabaseException {
        if (user == null) {
            throw new DatabaseException("Not logged in");
        }
        return getUnread(user.getId());
    }

    public synchronized void submitHardwareReport(User user, String os, String cpu, String graphics, String java) throws DatabaseException {
        String report = (user != null ? user.getName() : "(not logged in)") + ": " + os + ", " + cpu + ", " + graphics + ", Java " + java;
        hardwareReports.add(report);
        System.err.println("Hardware report received: " + report);
    }

    private User account(String name) {
        User user = accounts.get(name);
        if (user == null) {
            user = new User(accounts.size() + 1, name);
            accounts.put(name, user);
        }
        return user;
    }

    // Test-only calls: nothing that ships calls them.

    /** Test-only: makes the account a paying member (or a trial) with the given plan and expiry date. */
    public synchronized User setMembership(String name, boolean subscriber, boolean trial, int plan, Date expires) {
        User user = account(name);
        user.set(subscriber, trial, plan, expires);
        return new User(user);
    }

    /** Test-only: opens the account's wallet with the given points. */
    public synchronized void openWallet(String name, int points) {
        wallets.put(account(name).getId(), points);
    }

    /** Test-only: posts an unread message to the account. */
    public synchronized void postMessage(String name) {
        int id = account(name).getId();
        unreadMessages.put(id, getUnread(id) + 1);
    }

    /** Test-only: licenses the pack to the account until the given date, which may have passed already. */
    public synchronized void grantLicence(String name, String productId, Date expires) {
        license(account(name), productId, expires);
    }

    /** Test-only: grants the account a publisher's licence, for the Modder's Workshop. */
    public synchronized void grantPublisherLicence(String name) {
        publishers.add(account(name).getId());
    }

    /** Test-only: the hardware reports received. */
    public synchronized List<String> getHardwareReports() {
        return new ArrayList<String>(hardwareReports);
    }

    private int getUnread(int id) {
        Integer count = unreadMessages.get(id);
        return count != null ? count : 0;
    }
}
