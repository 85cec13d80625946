/*
 * Extracts the rar at rarPath into destDir through Junrar, passing IO and archive errors to the
 * caller.
 */
package com.dordera;

import com.github.junrar.Junrar;
import com.github.junrar.exception.RarException;

import java.io.IOException;

/**
 * @Description 解压rar
 */
public class RarUtil {

    public static void unrar(String rarPath, String destDir) throws IOException, RarException {
        Junrar.extract(rarPath, destDir);
    }
}
