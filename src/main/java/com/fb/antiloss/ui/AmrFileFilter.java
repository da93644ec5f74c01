/*
 * Accepts a file for a FilenameFilter listing only when its name ends in ".amr", with the case
 * matching exactly.
 */
package com.fb.antiloss.ui;

import java.io.File;
import java.io.FilenameFilter;

class AmrFileFilter implements FilenameFilter
{

    @Override
    public boolean accept(File dir, String filename)
    {

        return filename.endsWith(".amr");
    }

}
