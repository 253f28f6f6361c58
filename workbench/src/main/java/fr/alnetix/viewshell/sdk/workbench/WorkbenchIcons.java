/*
 * Loads an SWT Image from the class path under icons/<size>/<name>, throwing FileNotFoundException
 * with the path prefixed by '!' when absent.
 */
package fr.alnetix.viewshell.sdk.workbench;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public final class WorkbenchIcons
{
    public Image getImage(final Display display, final String imageName, final int imageSize)
    throws IOException {
        // Example: size 16 and "shell.png" give "icons/16/shell.png".
        final String imagePath = String.format("icons/%s/%s", imageSize, imageName); //$NON-NLS-1$
        final URL resource = getClass().getClassLoader().getResource(imagePath);
        if(resource == null) {
            throw new FileNotFoundException('!' + imagePath);
        }
        // The stream is closed once the Image has been built.
        try(final InputStream is = resource.openStream()) {
            return new Image(display, is);
        }
    }
}
