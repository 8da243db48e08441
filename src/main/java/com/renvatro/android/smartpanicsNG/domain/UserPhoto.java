package com.renvatro.android.smartpanicsNG.domain;

/** The profile photo of a user: the image name stored on the server's gallery. */
public class UserPhoto {
    private final String imageName;

    /**
     * Copies the name once, so later changes to the user's image do not show here.
     */
    public UserPhoto(User user) {
        this.imageName = user.getUsucImagen();
    }

    public String getImageName() {
        return imageName;
    }
}
