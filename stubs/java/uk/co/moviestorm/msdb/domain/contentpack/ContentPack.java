/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.domain.contentpack;

/** A pack of the catalogue, with its prices in points. */
public class ContentPack {
    private String productId;
    private int loyaltyPointPrice;
    private int monthRentalPrice;
    private int dayRentalPrice;
    private boolean rentable;

    public ContentPack(String productId, int loyaltyPointPrice, int monthRentalPrice, int dayRentalPrice, boolean rentable) {
        this.productId = productId;
        this.loyaltyPointPrice = loyaltyPointPrice;
        this.monthRentalPrice = monthRentalPrice;
        this.dayRentalPrice = dayRentalPrice;
        this.rentable = rentable;
    }

    public String getProductId() {
        return productId;
    }

    public int getLoyaltyPointPrice() {
        return loyaltyPointPrice;
    }

    public int getMonthRentalPrice() {
        return monthRentalPrice;
    }

    public int getDayRentalPrice() {
        return dayRentalPrice;
    }

    public boolean isRentable() {
        return rentable;
    }
}
