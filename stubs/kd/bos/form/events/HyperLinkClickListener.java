// Stand-in of the platform type: listens to hyperlink clicks of an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
