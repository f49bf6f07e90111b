/*
 * Loads a publication model from a folder by parsing its descriptor file with PublicationParser.
 * The descriptor is "publication.cpgx" if present, otherwise "publication.xml". basePath is joined
 * to the file name directly, so it needs a trailing separator.
 */
package com.brisanor.android.cmn.managers;

import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.parsers.PublicationParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;

public class FileManager {

    public static PublicationVO obtainPublicationVO (String basePath) {
        PublicationVO           pubVO;
        PublicationParser       pp;
        InputStream             is		= null;

        pubVO   = null;

        try
        {
            File	publicationFile	= new File( basePath + "publication.cpgx" );
            // Falls back to the XML descriptor only when the cpgx file is absent.
            if( !publicationFile.exists() ) {
                publicationFile	= new File( basePath + "publication.xml" );
            }

            // When neither file exists, is stays null and the parser is called with a null stream.
            if( publicationFile.exists() ) {
                is	= new FileInputStream( publicationFile );
            }
            pp		= new PublicationParser( basePath );

            pubVO	= (PublicationVO) pp.parse( is );

            if( is != null ) {
                is.close();
            }
        }
        // A corrupted or unparsable publication file yields null.
        catch( ZipException e )
        {
        }
        catch( IOException  e )
        {
        }
        catch( Exception e )
        {
        }
        return pubVO;
    }
}
