package com.brabelia.dqp.tools.mmshell;

import com.brabelia.core.util.FileUtils;
import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.jdbc.JdbcSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Shell command that packages the open VDB and its query directory into a deployable archive. A
 * ".jar" and a ".zip" get different layouts.
 */
public class PackageCommand extends EmbeddedAdminCommandImpl{

    static final String JAR = ".jar";
	static final String ZIP = ".zip";
	
	QueryPackager packager = new QueryPackager();

    public PackageCommand() {
    }

    /** 
     * @see com.brabelia.tools.toolshell.CommandImpl#getCommandName()
     */
    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("PackageCommand.commandName"); //$NON-NLS-1$
    }

    /** 
     * @see com.brabelia.tools.toolshell.CommandImpl#getArgHelp()
     */
    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("PackageCommand.argHelp"); //$NON-NLS-1$
    }

    /** 
     * @see com.brabelia.tools.toolshell.CommandImpl#getShortHelp()
     */
    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("PackageCommand.shortHelp"); //$NON-NLS-1$
    }

    /** 
     * @see com.brabelia.tools.toolshell.CommandImpl#getLongHelp(java.util.List)
     */
    public String getLongHelp( final List argList ) {
        return DQPToolsPlugin.UTIL.getString("PackageCommand.longHelp");
    }

    /** 
     * @see com.brabelia.tools.toolshell.CommandImpl#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand( final Iterator argIter ) throws Exception {
        // The first element is the command name itself. It is consumed before the optional archive
        // name.
        argIter.next(); // command name

        // Is there a VDB opened?
        if (!verifyOpen()) {
            return true;
        }
        
        // Are there sources attached?
        final JdbcSource[] sources = getVDBContext().getJdbcSources();
        if (sources.length == 0) {
        	printlnError(DQPToolsPlugin.UTIL.getString("PackageCommand.no_sources"));//$NON-NLS-1$
        	return true;
        }
        
        // Need to get file name for jar file
        String deployJarName = getVDBContext().getVDBName()+"-mmquery"; //$NON-NLS-1$
        // An optional argument replaces the default name "<vdb>-mmquery". Either way,
        // fixJARFileName then settles the extension.
        if (argIter.hasNext()) {
            deployJarName = (String)argIter.next();
        }
        deployJarName = fixJARFileName(deployJarName);
        if (deployJarName == null) {
            printlnError(DQPToolsPlugin.UTIL.getString("PackageCommand.invalid_filename")); //$NON-NLS-1$
            return true;
        }
        
        // Where does the query exist?
		File querydir = new File(toolShell.getShellDirectory(), "mmquery"); //$NON-NLS-1$
		
		// Resolve the archive location; a bare file name goes into the workspace directory
		File archiveFile = new File(deployJarName);
		File deployFile = archiveFile;
		// A bare name such as "q.jar" is placed in the workspace directory. A name with any
		// directory part is used as given.
		if (archiveFile.getParentFile() == null) {
			deployFile = new File(getVDBContext().getWorkspaceDirectory(), archiveFile.getName());
		}
		
		if (deployFile.exists()) {
		    printlnVerbose(DQPToolsPlugin.UTIL.getString("PackageCommand.file_exist",deployFile.getName())); //$NON-NLS-1$
		    deployFile.delete();
		}

		File jarFile = packager.buildArchive(this.getVDBContext().getVDBName(),deployFile,getVDBContext().getVDBFile(), querydir);
		if (jarFile.exists()) {
		    printlnVerbose(DQPToolsPlugin.UTIL.getString("PackageCommand.wrote_file",jarFile.getCanonicalPath())); //$NON-NLS-1$
		    // deployJarName was already lower-cased by fixJARFileName, so input like "Q.JAR" also
		    // takes the jar branch.
		    if (deployJarName.endsWith(".jar")) { //$NON-NLS-1$
		        printHelp(DQPToolsPlugin.UTIL.getString("PackageCommand.next_steps_jar", jarFile.getCanonicalPath(), this.getVDBContext().getVDBName())); //$NON-NLS-1$
		    }else{
		        printHelp(DQPToolsPlugin.UTIL.getString("PackageCommand.next_steps_zip", this.getVDBContext().getVDBName()));		        
		    }
				    
		}
        return true;
    }

    /**
     * Make sure file has .jar/.zip
     * @param file the requested file name
     * @return the file name ending in a lower case .jar or .zip
     */
    String fixJARFileName(String file) {
        int extIndex = file.lastIndexOf('.');
        if (extIndex == -1) {
            return file+JAR;
        }
        String extension = file.substring(extIndex).toLowerCase();
        if (extension.equals(JAR) || extension.equals(ZIP)) {
            return file.substring(0,extIndex)+extension;
        }
        return file+JAR;
    }
        
    /**
     * Writes archive entries. The deploy file's extension decides which layout is used.
     */
    static class QueryPackager {
        
        public QueryPackager() {            
        }
        
        /**
         * Build an archive of the contents in the given directory using the vdb
         * file as well.
         * @param vdbName the VDB name (w/o .vdb extension)
         * @param deployFile the deploymentFile to write
         * @param vdbFile the vdb file
         * @param queryDirectory the query directory
         * @return the file that was successfully written
         * @throws IOException if not able to write the archive or the extension of the 
         * deployFile is not .JAR or .ZIP
         */
        public File buildArchive(String vdbName, File deployFile, File vdbFile, File queryDirectory) throws IOException {
            // The extension test is case sensitive. Callers pass names normalised by
            // fixJARFileName.
            if (deployFile.getName().endsWith(JAR)) {
                return createJarArchive(vdbName,deployFile,vdbFile,queryDirectory);
            }else if (deployFile.getName().endsWith(ZIP)) {
                return createZipArchive(deployFile,vdbFile,queryDirectory);
            }
            throw new IOException(DQPToolsPlugin.UTIL.getString("PackageCommand.bad_extension",deployFile.getName())); //$NON-NLS-1$
        }
        
        /**
         * Create a Zip Archive for the given directory.  If the "buffer" directory exists, it will
         * not be added.  Files ending in ".log" will not be added.
         * @param deployFile
         * @param vdbFile
         * @param queryDirectory
         * @return
         * @throws IOException
         */
        File createZipArchive(File deployFile, File vdbFile, File queryDirectory) throws IOException {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(deployFile));
            try {
                return createArchive(deployFile,vdbFile, queryDirectory, out);
            } catch (IOException e) {
                // A failed archive is closed and removed, not left behind half written.
                out.close();
                deployFile.delete();
                throw e;
            }
        }

        /**
         * Zip layout: the query directory's contents go at the root and the VDB goes under
         * "config/". If queryDir is not a directory, it throws before any entry is written.
         */
        File createArchive(File deployFile, File vdb, File queryDir, FilterOutputStream out) throws IOException {
            if (queryDir.isDirectory()) {
                // Slurp in the query directory
                this.slurpDirectory(queryDir, new FileFilter() {
                                  public boolean accept(File pathname) {
                                      if (pathname.isDirectory()) {
                                          if (pathname.getName().equals("buffer")) { //$NON-NLS-1$
                                              return false;
                                          }
                                      }
                                      if (pathname.getName().endsWith(".log")) { //$NON-NLS-1$
                                          return false;
                                      }
                                      
                                      return true;
                                  }
                              }, out);
                
                // Slurp in the VDB
                this.writeFile(vdb, "config/"+vdb.getName(), out); //$NON-NLS-1$
                out.close();
				return deployFile;
			}
            throw new IOException(DQPToolsPlugin.UTIL.getString("PackageCommand.invalid_query_directory"));//$NON-NLS-1$
        }

        /**
         * Slurp in the query's properties, config, extensions, lib, license and jdbc
         * directories and the VDB to create the archive.
         * @param deployFile
         * @param vdb
         * @param querydir
         * @return
         */
        File createJarArchive(String vdbName, File deployFile, File vdb, File querydir) throws IOException {
            // Jar layout: everything goes under "<vdbName>/" except the jdbc contents, which are
            // unpacked at the archive root.
            JarOutputStream out = new JarOutputStream(new FileOutputStream(deployFile));
            
            File propsFile = null;
            try {
                // All the admin files are nested beneath vdb name
                // Generate a mm.properties file that is specific to the query
                propsFile = getPropertiesFile(vdbName,new File(querydir,"mm.properties")); //$NON-NLS-1$
                this.writeFile(propsFile, vdbName+"/"+"mm.properties", out); //$NON-NLS-1$ //$NON-NLS-2$
                                    
                this.slurpDirectory(new File(querydir,"config"), null, vdbName+"/config", false, out); //$NON-NLS-1$ //$NON-NLS-2$
                this.slurpDirectory(new File(querydir,"extensions"), null, vdbName+"/extensions", false, out); //$NON-NLS-1$ //$NON-NLS-2$
                this.slurpDirectory(new File(querydir,"lib"), null, vdbName+"/lib", false, out); //$NON-NLS-1$ //$NON-NLS-2$
            
                // Collapse license into a single JAR file;
                File licenseJar = this.createJarFromDirectory(new File(querydir,"license")); //$NON-NLS-1$
                this.writeFile(licenseJar,vdbName+"/lib/license.jar",out); //$NON-NLS-1$
                licenseJar.delete();
            
                // Slurp in the VDB
                this.writeFile(vdb, vdbName+"/config/"+vdb.getName(), out); //$NON-NLS-1$
            
                // Leave the bouncy castle jars out of jdbc
                FileFilter jdbcFilter = new FileFilter() {
                    public boolean accept(File pathname) {
                        if (pathname.getName().startsWith("bcprov-")) { //$NON-NLS-1$
                            return false;
                        }
                        return true;
                    }
                };
                // With flattening on, every .jar or .zip in jdbc is unpacked and its entries are
                // written at the root. Files starting with "bcprov-" are left out.
                this.slurpDirectory(new File(querydir,"jdbc"), jdbcFilter, "", true, out); //$NON-NLS-1$ //$NON-NLS-2$
            
                out.close();
            } catch (IOException e) {
                // A failed archive is closed and removed, not left behind half written.
                out.close();
                deployFile.delete();
                throw e;
            } finally {
                // Remove temporary properties file;
                if (propsFile != null) {
                    propsFile.delete();
                }
            }
            
            return deployFile;
        }

        /**
         * Generate runtime properties for the packaged .mmquery.
         * @param propsFile
         * @return properties
         * @throws IOException
         */
        private File getPropertiesFile(String vdbName, File propsFile) throws IOException {
            Properties p = new Properties();
            InputStream in = new FileInputStream(propsFile);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            
            // Remove buffer directory
            p.remove("dqp.buffer.dir"); //$NON-NLS-1$
            
            // Keep only the JAR entries of dqp.classpath
            String classpath = this.cleanClasspath(p.getProperty("dqp.classpath")); //$NON-NLS-1$
                        
            // update
            p.setProperty("vdb.definition", "./config/"+vdbName+".vdb"); //$NON-NLS-1$ //$NON-NLS-2$
            p.setProperty("dqp.logFile","${QueryLogFile}"); //$NON-NLS-1$ //$NON-NLS-2$
            p.setProperty("dqp.classpath",classpath+";./lib/license.jar");//$NON-NLS-1$ //$NON-NLS-2$
            p.setProperty("dqp.keystore","./lib/metamatrixpki.keystore"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // The caller owns and deletes this temporary file. The suffix has no leading dot.
            File tempFile = File.createTempFile("brabelia","properties"); //$NON-NLS-1$ //$NON-NLS-2$
            OutputStream out = new FileOutputStream(tempFile);
            p.store(out,null);
            out.close();
            
            return tempFile;
        }

        /**
         * Keep only the .jar entries of the given classpath, in reverse order.
         * @param classPath
         */
        private String cleanClasspath(String classPath) {
            Stack stack = new Stack();
            StringBuffer sb = new StringBuffer();
            if (classPath != null) {
                StringTokenizer st = new StringTokenizer(classPath,";"); //$NON-NLS-1$
                while (st.hasMoreTokens()) {
                    String path = st.nextToken();
                    path = path.trim();
                    if (path.length() > 0) {
                        if (path.endsWith(".jar")) { //$NON-NLS-1$
                            stack.push(path);
                        }
                    }
                }
            }
            while (!stack.empty()) {
                String path = (String)stack.pop();
                sb.append(path).append(";"); //$NON-NLS-1$
            }
            return sb.toString();
        }
        
        /**
         * The caller owns the returned temporary jar and must delete it. A missing directory
         * throws an IOException with no message.
         */
        File createJarFromDirectory(File dir) throws IOException {
            if (dir.exists() && dir.isDirectory()) {
                File tempFile = File.createTempFile("mmlicense","jar"); //$NON-NLS-1$ //$NON-NLS-2$
                JarOutputStream out = new JarOutputStream(new FileOutputStream(tempFile));
                this.slurpDirectory(dir, null, out);
                out.close();
                return tempFile;
            }
            throw new IOException();
        }
        
        /**
         * Each entry is buffered whole in memory and copied under its original name. writeEntry
         * skips a name that is already present, so the first file written with that name wins.
         */
        void slurpJarFile(File jarFile, FilterOutputStream out) throws IOException {
            ZipFile jf = new ZipFile(jarFile);
            try {
                Enumeration e = jf.entries();
                while (e.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry)e.nextElement();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    FileUtils.write(jf.getInputStream(ze), baos, 2048);
                    writeEntry(ze, baos.toByteArray(), out);
                }
            } finally {
                jf.close();
            }
        }
        
        void slurpDirectory(File dir, FileFilter filter, FilterOutputStream out) throws IOException {
            slurpDirectory(dir, filter, "", false, out); //$NON-NLS-1$
        }
        
        void slurpDirectory(File dir, FileFilter filter, String prefix, boolean flatternArchives, FilterOutputStream out) throws IOException {
            // dir must exist, or listFiles yields no array to sort. Files are sorted newest first
            // by lastModified, so on a name clash between flattened archives the newest file's
            // entry is kept.
            File[] files = dir.listFiles(filter);
            java.util.Comparator comparator = new java.util.Comparator() {
                public int compare(Object o1, Object o2) {
                    File f1 = (File)o1;
                    File f2 = (File)o2;
                    if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    }else if (f1.lastModified() < f2.lastModified()) {
                        return 1;
                    }
                    return 0;
                }
            };
            java.util.Arrays.sort(files, comparator);
            for (int i=0; i<files.length; i++) {
                File file = files[i];
                String entryName = prefix+"/"+file.getName(); //$NON-NLS-1$
                // At the root, entries get no leading "/".
                if (prefix.length() == 0) {
                    // Top-level file
                    entryName = file.getName();
                }
                if (file.isDirectory()) {
                    slurpDirectory(file, filter, entryName, flatternArchives, out);
                }else{
                    if (flatternArchives && (file.getName().toLowerCase().endsWith(".jar") || file.getName().toLowerCase().endsWith(".zip"))) { //$NON-NLS-1$ //$NON-NLS-2$
                        slurpJarFile(file, out);
                    }else{
                        writeFile(file, entryName, out);
                    }
                }
            }
        }
        
        void writeFile(File f, String entryName, FilterOutputStream out) throws IOException {
            // The whole file is read into memory before the entry is written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileUtils.write(f, baos);    
            if (out instanceof ZipOutputStream) {
                ZipEntry ze = new ZipEntry(entryName);
                writeEntry(ze, baos.toByteArray(), out);
            }else{
                //impossible
                throw new RuntimeException();
            }
        }
        
        /**
         * A ZipException whose message starts with "duplicate entry:" is ignored, which keeps the
         * first entry under a name. Any other ZipException propagates.
         */
        void writeEntry(Object entry, byte[] data, FilterOutputStream out) throws IOException {
            if (out instanceof ZipOutputStream) {
                ZipOutputStream outStream = (ZipOutputStream)out;
                try {
                    outStream.putNextEntry((ZipEntry)entry);
                    outStream.write(data);
                    outStream.closeEntry();
                }catch (ZipException e) {
                    if (!e.getMessage().startsWith("duplicate entry:")) { //$NON-NLS-1$
                        throw e;
                    }
                }
            }else{
                //impossible
                throw new RuntimeException();
            }
        }
    }
}
