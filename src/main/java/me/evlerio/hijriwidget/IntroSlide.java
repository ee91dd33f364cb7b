package me.evlerio.hijriwidget;

/**
 * One intro page: title, description and image. The no-argument slide is the final page, whose
 * texts WelcomeActivity shows in its own views.
 */
public class IntroSlide {

    private String title;
    private String description;
    private int image;

    IntroSlide() {
    }

    IntroSlide(String title, String description, int image) {
        this.title = title;
        this.description = description;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getImage() {
        return image;
    }
}
