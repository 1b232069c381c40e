package flipboard.model;

import flipboard.service.MagazineVisibility;

/**
 * A magazine of the user, or one the user contributes to or joined: its target, how it looks and
 * who made it.
 */
public class Magazine {
    public String remoteid;
    public String magazineTarget;
    public String title;
    public String description;
    public MagazineVisibility magazineVisibility;
    public String feedType;
    public String service;
    public Image image;
    public String imageURL;
    public Author author;
    public boolean magazineContributorsCanInviteOthers;
    public long magazineDateCreated;
    public String magazineCategory;
    public boolean magazineIsDefault;
    public boolean exchange;

    /**
     * True unless the magazine is private.
     */
    public boolean isMagazineVisible() {
        return magazineVisibility != MagazineVisibility.privateMagazine;
    }
}
