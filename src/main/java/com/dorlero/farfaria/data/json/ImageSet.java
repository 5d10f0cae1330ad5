package com.dorlero.farfaria.data.json;

import app.billing.ImageSelector;

/**
 * Image filenames for each density and device class. Any of them may be absent.
 */
public class ImageSet
{
   /* e.g.
    * "image": {
        "mdpi_ipad": "rectangular_01.jpg",
        "mdpi_iphone": "rectangular_01.jpg",
        "mdpi_7inch": "rectangular_01.jpg",
        "xhdpi_ipad": "rectangular_01.jpg",
        "xhdpi_iphone": "rectangular_01.jpg",
        "xhdpi_7inch": "rectangular_01.jpg"
      },
    */
    String mdpi_7inch;

    String mdpi_ipad;

    String mdpi_iphone;

    String xhdpi_7inch;

    String xhdpi_ipad;

    String xhdpi_iphone;

    /**
     * The argument order for chooseBestImage is the three mdpi variants (iphone, 7inch, ipad),
     * then the xhdpi variants in the same order.
     */
    public String pickBestUrl()
    {
        return ImageSelector.chooseBestImage(
                mdpi_iphone, mdpi_7inch, mdpi_ipad,
                xhdpi_iphone, xhdpi_7inch, xhdpi_ipad
        );
    }
}
