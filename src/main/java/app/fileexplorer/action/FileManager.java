/*
 * Serves a file browser from the local file system. A current directory path is kept as a string
 * that ends in a separator after openRoot or openDirectory, and its names are listed into the
 * shared entries list, filtered for hidden names and sorted by one of four comparators chosen
 * through sortMode. Copy, delete, search, folder creation, zip and unzip work on path strings,
 * using java.io.File where possible and DocumentFile objects from DocumentFiles.fromPath where a
 * location cannot be written directly. openRoot, openDirectory and navigateUp each set currentPath
 * and then call loadEntries, and the comparators read currentPath while sorting, so it must still
 * name the listed folder when sortEntries runs.
 */
package app.fileexplorer.action;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.zz.invenio.carmen.R;

import app.explorer.browser.BrowserBase;
import app.explorer.browser.DataSource;
import app.music.db.FileUtils;
import app.player.util.AppConfig;
import app.util.DocumentFiles;
import app.player.util.StorageManager;
import app.player.util.Toaster;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Its methods read and write the inherited currentPath, entries, sortMode, showHidden, settings
 * and shareDir directly, so one instance holds one browsing position at a time.
 */
public class FileManager extends DataSource {

	/**
	 * Builds the name, size, type and date comparators over bare entry names. Each rebuilds the
	 * full path from currentPath to test for folders, and in each a folder sorts before a
	 * non-folder whatever the mode; only items of the same kind are ordered by the chosen key.
	 */
	@Override
	public void initComparators() {
		nameComparator = new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {

				String file1 = (String) o1;
				String file2 = (String) o2;

				// Entry names carry no folder, so this relies on currentPath ending in a
				// separator: "/sdcard/" and "a.txt" give "/sdcard/a.txt".
				String a_file1 = new StringBuilder().append((String) currentPath).append(file1).toString();
				String a_file2 = new StringBuilder().append((String) currentPath).append(file2).toString();

				File f_1 = new File(a_file1);
				File f_2 = new File(a_file2);

				if (f_1.isDirectory() && !f_2.isDirectory()) {
					return -1;
				} else if (!f_1.isDirectory() && f_2.isDirectory()) {
					return 1;
				} else {
					int order = 0;

					// Mode 0 sorts names ascending ignoring case, every other mode descending: for
					// "b.txt" and "A.txt" mode 0 compares "b.txt" with "a.txt", gets a positive
					// value and puts "A.txt" first.
					if (sortMode == 0) {
						order = file1.toLowerCase(Locale.ENGLISH).compareTo(file2.toLowerCase(Locale.ENGLISH));
					} else {
						order = file2.toLowerCase(Locale.ENGLISH).compareTo(file1.toLowerCase(Locale.ENGLISH));
					}
					return order;
				}

			}
		};

		sizeComparator = new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {

				String file1 = (String) o1;
				String file2 = (String) o2;

				String a_file1 = new StringBuilder().append((String) currentPath).append(file1).toString();
				String a_file2 = new StringBuilder().append((String) currentPath).append(file2).toString();

				File f_1 = new File(a_file1);
				File f_2 = new File(a_file2);

				Long size_1 = 0L;
				Long size_2 = 0L;

				if (f_1.isDirectory() && !f_2.isDirectory()) {
					return -1;
				} else if (!f_1.isDirectory() && f_2.isDirectory()) {
					return 1;
				} else if (f_1.isDirectory() && f_2.isDirectory()) {
					size_1 = f_1.length();
					size_2 = f_2.length();
				} else {
					size_1 = f_1.length();
					size_2 = f_2.length();
				}

				// For files of 100 and 300 bytes the comparison is negative; mode 2 keeps it so
				// the smaller file comes first, and any other mode flips the sign to list the
				// larger first.
				int order = size_1.compareTo(size_2);

				if (sortMode != 2) {
					order *= -1;
				}
				return order;

			}
		};

		typeComparator = new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				String file1 = (String) o1;
				String file2 = (String) o2;

				String format_1 = "";
				String format_2 = "";

				String a_file1 = new StringBuilder().append((String) currentPath).append(file1).toString();
				String a_file2 = new StringBuilder().append((String) currentPath).append(file2).toString();

				File f_1 = new File(a_file1);
				File f_2 = new File(a_file2);

				int order = 0;

				if (f_1.isDirectory() && !f_2.isDirectory()) {
					order = -1;
				} else if (!f_1.isDirectory() && f_2.isDirectory()) {
					order = 1;
				} else if (f_1.isDirectory() && f_2.isDirectory()) {
					// Two folders are ordered by name: ascending in mode 3, descending otherwise.
					if (sortMode == 3) {
						order = file1.toLowerCase(Locale.ENGLISH).compareTo(file2.toLowerCase(Locale.ENGLISH));
					} else {
						order = file2.toLowerCase(Locale.ENGLISH).compareTo(file1.toLowerCase(Locale.ENGLISH));
					}
				} else {
					try {
						// The extension is the lowercased text after the last dot; a name without
						// a dot gives lastIndexOf -1, so the substring starts at 0 and "README" is
						// compared as "readme".
						format_1 = file1.substring(file1.lastIndexOf(".") + 1, file1.length()).toLowerCase(Locale.ENGLISH);
						format_2 = file2.substring(file2.lastIndexOf(".") + 1, file2.length()).toLowerCase(Locale.ENGLISH);

						// Extensions sort ascending unless the mode is 7, so "a.mp3" precedes
						// "b.txt" because "mp3" precedes "txt".
						order = format_1.compareTo(format_2);
						if (sortMode == 7) {
							order *= -1;
						}

						// Equal extensions fall back to the name, ascending in mode 3 and
						// descending in any other mode, 7 included.
						if (order == 0) {
							if (sortMode == 3) {
								order = file1.toLowerCase(Locale.ENGLISH).compareTo(file2.toLowerCase(Locale.ENGLISH));
							} else {
								order = file2.toLowerCase(Locale.ENGLISH).compareTo(file1.toLowerCase(Locale.ENGLISH));
							}
						}
					} catch (IndexOutOfBoundsException e) {
						// order stays 0
					}

				}
				return order;
			}
		};

		dateComparator = new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {

				String file1 = (String) o1;
				String file2 = (String) o2;

				String a_file1 = new StringBuilder().append((String) currentPath).append(file1).toString();
				String a_file2 = new StringBuilder().append((String) currentPath).append(file2).toString();

				File f_1 = new File(a_file1);
				File f_2 = new File(a_file2);

				int order = 0;

				if (f_1.isDirectory() && !f_2.isDirectory()) {
					order = -1;
				} else if (!f_1.isDirectory() && f_2.isDirectory()) {
					order = 1;
				} else {
					Long data1 = f_1.lastModified();
					Long data2 = f_2.lastModified();

					// Modification times sort oldest first only in mode 1; every other mode shows
					// the newest first.
					order = data1.compareTo(data2);
					if (sortMode != 1) {
						order *= -1;
					}
				}

				return order;

			}
		};
	}

	@Override
	public ArrayList<String> openRoot(String request) {
		// Resolves the requested root to a folder and ensures a trailing separator before listing
		// it.
		currentPath = getBasePath(request);
		currentPath = new StringBuilder().append(currentPath).append(((String) currentPath).endsWith("/") ? "" : AppConfig.getInstance().SEPARATOR).toString();
		return loadEntries();
	}

	@Override
	public String getBasePath(String request) {

		String basedir = "";

		// The request is matched against three localized labels to choose a StorageManager path;
		// any other request uses the "d_path" setting.
		if (request.equals(App.instance.getLocalizedString(R.string.mnehrrmtleeon_ymo_ia))) {
			basedir = StorageManager.getInstance().getPrimaryPath(false);
		} else if (request.equals(App.instance.getLocalizedString(R.string.mxehrrmtleeon_ymo_ea))) {
			basedir = StorageManager.getInstance().getSecondaryPath(false);
		} else if (request.equals(App.instance.getLocalizedString(R.string.o_cldrie_smeomfuh))) {
			basedir = StorageManager.getInstance().getDefaultPath();
		} else {
			basedir = settings.get("d_path");
		}

		return basedir;

	}

	/**
	 * Refills the shared entries list with the names in currentPath and returns it. Names starting
	 * with '.' are dropped unless showHidden is set, and the list is sorted unless sortMode is -1;
	 * a missing or unreadable folder yields an empty list.
	 */
	public ArrayList<String> loadEntries() {

		if (!entries.isEmpty()) {
			entries.clear();
		}

		File dir;
		// new File throws for a null path; the handler then resets currentPath through openRoot
		// with the first root label and builds the File again.
		try {
			dir = new File((String) currentPath);
		} catch (Exception nex) {
			nex.printStackTrace();
			openRoot(App.instance.getLocalizedString(R.string.mnehrrmtleeon_ymo_ia));
			dir = new File((String) currentPath);
		}

		if (dir.exists() && dir.canRead()) {

			String[] files = dir.list();

			// File.list returns null on an I/O error, which is treated as an empty folder.
			int count = files == null ? 0: files.length;

			for (int i = 0; i < count; i++) {
				if (!showHidden) {
					if (files[i].toString().charAt(0) != '.') {
						entries.add(files[i]);
					}
				} else {
					entries.add(files[i]);
				}
			}

			if(sortMode!=-1){
				entries = sortEntries();
			}
		}

		return entries;
	}

	/**
	 * Returns a name not yet used in folder np, or null when np is not a readable directory. Only
	 * the last segment of name is kept, and "(COPY)" is inserted before the extension until
	 * nothing matches: "song.mp3" becomes "song(COPY).mp3", then "song(COPY)(COPY).mp3" if that
	 * exists too.
	 */
	@Override
	public String getUniqueName(String name, String np) {

		String newpath = np;
		String filepath = name;

		if(name.contains(AppConfig.getInstance().SEPARATOR)){
			filepath = FileUtils.getFileName(name, null);
		}

		File dest_dir = new File(newpath);

		if (dest_dir.isDirectory() && dest_dir.canRead()) {
			// The listing is taken once, so every pass compares the candidate against the same
			// snapshot of the folder.
			File[] names = dest_dir.listFiles();
			boolean repeat = true;
			// Append (COPY) until no file in the folder has this name
			while (repeat) {
				repeat = false;
				for (File f : names) {
					if (FileUtils.getFileName(f.getAbsolutePath(), null).equals(filepath)) {
						try {

							// A name without a dot makes substring(-1) throw, so the catch appends
							// "(COPY)" at the end ("notes" gives "notes(COPY)"); a name ending in
							// a dot has a one-character extension and becomes e.g. "file.(COPY)".
							String formate = filepath.substring(filepath.lastIndexOf("."));
							if (formate.length() > 1) {
								filepath = filepath.substring(0,filepath.lastIndexOf(".")) + "(COPY)" + formate;
							} else {
								filepath = new StringBuilder().append(filepath).append("(COPY)").toString();
							}

						} catch (Exception nfe) {
							nfe.printStackTrace();  
							filepath = new StringBuilder().append(filepath).append("(COPY)").toString();  	
						}
						repeat = true;
					}
				}
			}
			return filepath;
		}
		return null;
	}

	/**
	 * Copies a file, or a folder recursively, from path sf into folder td. A file returns 0, or -1
	 * on failure; a folder returns -1 if its directory cannot be made and otherwise 1, as does a
	 * source that is neither. When ar is given, each copied file inserts its source and new path
	 * at its front.
	 */
	public int copyTo(String sf, String td, ArrayList<String> ar) {

		File src = new File(sf);
		File tgt = new File(td);

		byte[] buffer = new byte[2048];
		int count = 0;

		// The name is made unique against td's contents so the java.io route does not overwrite an
		// entry of the same name; it is null when td is not a readable directory.
		String filename = getUniqueName(sf, td);

		if (src.isFile()) {
			String newTD = "";
			BufferedOutputStream fos = null;
			// The copy is tried only when td exists or its path lacks "externalstorage"; a
			// writable td uses java.io, otherwise the document tree needs removable storage and
			// tree permission. If no branch opens a stream, fos stays null and the first write
			// throws, which the catch turns into -1.
			if (tgt.exists() || !td.contains("externalstorage")) {
				if (tgt.canWrite()) {
					int beats = 0;
					File new_tgt = null;

					// beats decides whether a separator goes between td and the name:
					// "/sdcard/Music" and "a.mp3" give "/sdcard/Music/a.mp3", while
					// "/sdcard/Music/" is used as is.
					if (td.endsWith("/")) {
						beats = 0;
					} else {
						beats = 1;
					}

					new_tgt = new File(new StringBuilder().append(td).append(beats == 0 ? "" : AppConfig.getInstance().SEPARATOR).append(filename).toString());
					newTD = new_tgt.getPath();

					try {
						fos = new BufferedOutputStream(new FileOutputStream(new_tgt));
					} catch (Exception nex) {
						return -1;
					}
				} else {
					if (StorageManager.getInstance().hasRemovableStorage()) {
						if (StorageManager.getInstance().hasTreePermission()) {
							DocumentFile mtarget = null;
							mtarget = DocumentFiles.fromPath(td);
							if (mtarget == null) {
								return -1;
							}
							DocumentFile newfile = mtarget.createFile(getMimeType(sf), FileUtils.getFileName(sf, null));
							if (newfile == null) {
								return -1;
							}
							Uri contentUri = newfile.getUri();
							// For document-tree copies the recorded destination is the content
							// Uri's path, not a file-system path.
							newTD = contentUri.getPath();
							try {
								fos = new BufferedOutputStream(App.instance.getContentResolver().openOutputStream(contentUri));
							} catch (Exception nex) {
								nex.printStackTrace();
								return -1;
							}
						}
					}
				}
			}

			try {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
				while ((count = in.read(buffer, 0, 2048)) != -1) {
					fos.write(buffer, 0, count);
				}
				fos.flush(); 
				in.close();
				fos.close();
				// Inserting at indexes 0 and 1 puts the latest source and destination pair ahead
				// of earlier ones.
				if (ar != null) {
					ar.add(0, sf);
					ar.add(1, newTD);
				}
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}

		} else if (src.isDirectory()) {
			File new_src = null;
			String[] files = src.list();

			// Children are copied into this path; each recursive call checks its writability again
			// and may take the document-tree route for its own files.
			String path = new StringBuilder().append(td).append(AppConfig.getInstance().SEPARATOR).append(filename).toString();
			if (tgt.canWrite()) {
				new_src = new File(path);

				// mkdir fails when the folder exists or its parent is missing, ending the copy
				// before any child is copied.
				if (!new_src.mkdir()) {
					return -1;
				}
			} else {
				if (StorageManager.getInstance().hasRemovableStorage()) {
					if (StorageManager.getInstance().hasTreePermission()) {
						DocumentFile mytarget = DocumentFiles.fromPath(td);
						if (mytarget != null) {
							mytarget.createDirectory(filename).getUri();
						}
					}
				}
			}

			if (path == null) {
				return -1; 
			}

			// Child results are not checked, so a folder copy reports 1 even if some children
			// failed.
			for (String f : files) {
				copyTo(new StringBuilder().append(sf).append(AppConfig.getInstance().SEPARATOR).append(f).toString(), path, ar);
			}

		}
		return 1;
	}

	public int deleteFile(String fpath, Activity act) {

		int delete_status = -1;

		if (fpath == null) {
			return delete_status;
		}

		if (fpath.startsWith("content://")) {
			return delete_status;
		}

		File f = new File(fpath);
		if (f.exists()) {
			// For a file, 0 is returned once a delete has been issued by either route.
			if (f.isFile()) {
				if (f.canWrite()) {
					f.delete();
				} else {
					if (StorageManager.getInstance().hasTreePermission()) {
						DocumentFile tbr = DocumentFiles.fromPath(fpath);
						if (tbr != null && tbr.canWrite()) {
							tbr.delete();
						} else {
							return delete_status;
						}
					} else {
						return delete_status;
					}
				}
				return 0;
			}else if(f.isDirectory()){

		    	String[] children = f.list();

		    	// A writable empty folder is removed and reports 0 at once; a non-writable one
		    	// goes through the document tree and the final existence test decides the result.
		    	if (children != null && children.length == 0) {

					if (f.canWrite()) {
						f.delete();
						return 0;
					} else {
						if (StorageManager.getInstance().hasTreePermission()) {
							DocumentFile dfile = DocumentFiles.fromPath(fpath);
							if (dfile != null) {
								if (dfile.exists()) {
									if (dfile.canWrite()) {
										dfile.delete();
									}
								}
							}
						}
					}
				} else if(children!=null && children.length>0){ 

					// A folder must be empty before removal, so each child is deleted first by
					// recursion; the outcome is judged only by whether the folder is gone
					// afterwards.
					for (int i = 0; i < children.length; i++) {

						deleteFile(new File(f.getAbsolutePath() + AppConfig.getInstance().SEPARATOR + children[i]).getAbsolutePath(),act);
					}

					if (f.exists()) {
						if (f.canWrite()) {
							f.delete();
						} else {
							DocumentFile dfile = DocumentFiles.fromPath(f.getAbsolutePath());
							if (dfile != null) {
								if (dfile.canWrite()) {
									dfile.delete();
								}
							}
						}
					}

				}
				// The folder counts as deleted once it is gone.
				return f.exists() ? -1 : 0;
			}
			
		}
		// A path that does not exist returns -1.
		return -1;
	}

	@Override
	public void search(Object localpath, String query, ArrayList pending) {
		searchFiles((String) localpath, query, pending);
	}
	
	/**
	 * Walks dir depth-first, appending to list the path of every file or folder whose name
	 * contains query, ignoring case. A matching folder is added but not entered: query "mus"
	 * reports "Music" but not "Music/mus1.mp3". Results accumulate in the caller's list without
	 * de-duplication.
	 */
	public void searchFiles(String dir, String query,
			ArrayList<String> list) {


		File dir_path = new File(dir);
		String[] names = dir_path.list();
		
		int length;
		String dir_new_path = "";
		
		if(dir.endsWith("/"))
			dir_new_path = dir;
		else
			dir_new_path = new StringBuilder().append(dir).append(AppConfig.getInstance().SEPARATOR).toString();

		if ((names != null) && dir_path.canRead()) {
			int name_len = 0;
			
			for (length=names.length;name_len<length;name_len++) {
				File file = new File(new StringBuilder().append(dir_new_path).append(names[name_len]).toString());
				String filename = file.getName();

				if (file.isFile() && filename.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
					list.add(file.getPath());
					
				}else if (file.isDirectory() && filename.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
					list.add(file.getPath());
					
				} else if (file.isDirectory() && file.canRead()) {
					// When the searched folder's path is exactly the separator, subfolders are not
					// descended into, so only its direct children are checked.
					if (!dir_new_path.equals(AppConfig.getInstance().SEPARATOR)) 
						searchFiles(file.getAbsolutePath(), query, list);
				}
			}
		}
	} 

	/**
	 * Returns a MIME type for a path or URL, or null when none is found or no scheme is present.
	 * ".mp3" and ".wma" suffixes, matched case-sensitively, return the configured MP3 type
	 * directly.
	 */
	public String getMimeType(String url) {
		String type = null;

		if (url.endsWith(".mp3") || url.endsWith(".wma")) {
			return AppConfig.getInstance().MP3_MIME_TYPE;
		} else {

			if (url.startsWith(AppConfig.getInstance().SEPARATOR)) {
				url = "file://" + url;
			}

			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();

			if (scheme != null) {

				if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
					ContentResolver cr = App.instance.getContentResolver();
					type = cr.getType(uri);
				} else {

					// Non-content schemes are typed by the lowercased extension through
					// MimeTypeMap, then by URLConnection's name-based guess when the map has no
					// entry.
					String extension = MimeTypeMap.getFileExtensionFromUrl(url);
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
					if (type == null) {
						type = URLConnection.guessContentTypeFromName(url);
					}

					try {
						if (scheme.equals("file")) {
							new BufferedInputStream(new FileInputStream(new File(url.substring(7)))).close();
						} else {
							URL url2 = new URL(url);
							new BufferedInputStream(url2.openStream()).close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return type;
		}
	}

	/**
	 * Writes source into zipOut under the entry prefix dir, recursing into folders, whose entries
	 * end with the separator and prefix their children: with prefix "" and "/", folder "Photos"
	 * holding "a.jpg" gives "Photos/" and "Photos/a.jpg". Exceptions go to the caller, which owns
	 * the stream.
	 */
	public final void addToZip(File source, String dir, ZipOutputStream zipOut)
			throws IOException {


		byte[] buffer = new byte[2048];

		int count = 0;
		boolean isFile;

		if (!source.isFile()) {

			isFile = false;

		} else {

			isFile = true;
		}

		if (isFile) {
			ZipEntry zipEntry = new ZipEntry(new StringBuilder().append(dir).append(source.getName()).toString());

			zipOut.putNextEntry(zipEntry);

			BufferedInputStream sourceStream = new BufferedInputStream(new FileInputStream(source));

			while ((count = sourceStream.read(buffer, 0, 2048)) != -1) {
				zipOut.write(buffer, 0, count);
			}

			sourceStream.close();

		} else if (source.isDirectory()) {

			dir = new StringBuilder().append(dir).append(source.getName()).append(AppConfig.getInstance().SEPARATOR).toString();

			zipOut.putNextEntry(new ZipEntry(dir));

			File[] subDirs = source.listFiles();

			if (subDirs != null && subDirs.length > 0) {

				for (File file : subDirs) {
					addToZip(file, dir, zipOut);
				}

			}

		}

		zipOut.closeEntry();

	}

	@Override
	public int delete(Object fpath, Activity a) {
		return deleteFile((String) fpath, a);
	}

	@Override
	public int copy(Object sp, Object tp, ArrayList lp) {
		return copyTo((String) sp, (String) tp, lp);
	}

	/**
	 * Creates folder dirname inside np, returning 1 on success, -2 when an entry of that name
	 * already exists and -1 otherwise.
	 */
	@Override
	public int createDirectory(BaseActivity c, Object np, String dirname) {

		String newpath = (String) np;

		if (!newpath.endsWith("/")) {
			newpath = new StringBuilder().append(newpath).append(AppConfig.getInstance().SEPARATOR).toString();
		}

		File new_dir = new File(newpath);

		// Without direct write access, removable storage is handled through the document tree
		if (new_dir.canWrite() == false) {
			// A non-writable path under the removable root with tree permission is checked and
			// created through the document tree; other non-writable paths fall through to the
			// java.io branch.
			if (StorageManager.getInstance().hasTreePermission()) {
				if (newpath.startsWith(StorageManager.getInstance().getRemovablePath())) {

					DocumentFile dfile = DocumentFiles.fromPath(newpath);
					if (dfile != null) {

						DocumentFile created = null;
						DocumentFile[] found = dfile.listFiles();

						if (found != null) {
							int index = 0;
							int length = found.length;
							while (index < length) {
								// Names are compared with equals, so "Music" and "music" count as
								// different.
								if (!found[index].getName().equals(dirname)) {
									index++;
								} else {
									return -2;
								}
							}

							created = dfile.createDirectory(dirname);
							if (created != null) {
								return 1;
							}
						}
						return -1;
					} else {
						Toaster.make(c, new StringBuilder().append(App.instance.getLocalizedString(R.string.on_aitoorblia_nie_ltswct)).append(newpath).toString(), 1).show();
						return -1;
					}
				}
			}
		}

		// listFiles returns null when newpath is not a readable directory, ending with -1 before
		// any creation.
		File[] contents = new_dir.listFiles();
		if (contents == null) {
			return -1;
		}
		String newdir_path = new StringBuilder().append(newpath).append(dirname).toString();
		
		int name_len = 0;

		for (int length=contents.length; name_len<length; name_len++) {

			File file = contents[name_len];

			String filename = FileUtils.getFileName(file.getAbsolutePath(), null);
			if (filename.equals(dirname)) {
				return -2;
			}
		}

		new_dir = new File(newdir_path);

		if(new_dir.mkdir()){
			return 1;
		}
		return -1;
	}

	/**
	 * Sets currentPath from td and lists it. With clear the path is replaced, otherwise td is
	 * appended as a relative name: "/sdcard/" plus "Music" gives "/sdcard/Music", then
	 * "/sdcard/Music/".
	 */
	@Override
	public ArrayList openDirectory(Object td, boolean clear, BrowserBase bB) {

		if (clear) {
			currentPath = (String) td;
		} else { 
			currentPath = currentPath + (String) td;
		}

		currentPath = new StringBuilder().append(currentPath).append(((String) currentPath).endsWith("/") ? "" : AppConfig.getInstance().SEPARATOR).toString();

		return loadEntries();
	}

	/**
	 * Moves currentPath to its parent and relists it; a null or one-character path is left
	 * unchanged.
	 */
	@Override
	public ArrayList navigateUp(BrowserBase bB) {

		if (currentPath != null) {
			String current = (String) currentPath;
			if (current.contains(AppConfig.getInstance().SEPARATOR) && current.length() > 1) {
				currentPath = FileUtils.getParentPath(current);
			}
		}

		return loadEntries();
	}

	/**
	 * Turns paths into URI strings for sharing. Paths whose URI cannot be made are dropped, so the
	 * result can be shorter than list and its positions need not match.
	 */
	@Override
	public ArrayList getShareUris(ArrayList list) {
		ArrayList uris = new ArrayList<>(list.size());

		for (int i = 0; i < list.size(); i++) {
			String path = (String) list.get(i);
			Uri uri;
			// From API 24 on, files are shared as FileProvider content URIs, which needs the file
			// inside the share folder.
			if (Build.VERSION.SDK_INT > 23) {
				uri = null;
				// The file is copied into the share folder so FileProvider can expose it; an earlier
				// copy of that name goes first, so the copy keeps the file's own name
				String sharedPath = shareDir + AppConfig.getInstance().SEPARATOR + FileUtils.getFileName(path, null);
				new File(sharedPath).delete();
				copyTo(path, shareDir, null);
				try {
					// getUriForFile throws when the authority or the file's location is not
					// configured for the provider; uri then stays null and the path is skipped.
					uri = FileProvider.getUriForFile(App.instance, "com.zz.invenio.carmen.provider", new File(sharedPath));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				uri = Uri.parse(path);
			}

			if (uri != null) {
				uris.add(uri.toString());
			}
		}
		return uris;
	}

	/**
	 * Unzips the archive at filename into folder path and returns the destination of the last
	 * entry handled, null if that entry was skipped, or null after an I/O error. Writes go through
	 * java.io under the writable root and through the document tree elsewhere.
	 */
	@Override
	public Object extract(Object filename, Object path) {
		byte[] buffer = new byte[2048];
		ZipInputStream zis = null;
		int count = 0;
		String sourceZipPath = (String) filename;
		String targetPath = (String) path;
		String destPath =  new StringBuilder().append(targetPath).append(targetPath.endsWith("/") ? "" : AppConfig.getInstance().SEPARATOR).toString();
		// Holds the unique name given to the first folder entry. With "/" as separator and a first
		// entry "docs/", a later "b.txt" becomes "docs/b.txt" and "other/c.txt" becomes
		// "docs/c.txt".
		String deflatedDirName = null;
		String fpath = null;
		try {
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceZipPath)));

			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {

				String filenameZip = entry.getName();

				// Entries outside the first extracted folder are moved into it
				if (deflatedDirName != null) {
					if (!filenameZip.startsWith(deflatedDirName)) {
						// A top-level entry has no first segment: it goes into that folder whole.
						final int cut = filenameZip.indexOf(AppConfig.getInstance().SEPARATOR);
						filenameZip = new StringBuilder().append(deflatedDirName).append(cut < 0 ? AppConfig.getInstance().SEPARATOR + filenameZip : filenameZip.substring(cut)).toString();
					}
				}
				
				fpath = new StringBuilder().append(destPath).append(filenameZip).toString();
				// Each entry's name is made unique in its parent folder, so an existing file keeps
				// its content and the entry lands beside it with "(COPY)" added.
				String file_title = getUniqueName(fpath, FileUtils.getParentPath(fpath));
				fpath = new StringBuilder().append(FileUtils.getParentPath(fpath)).append(file_title).toString();

				if (!isInsideFolder(destPath, fpath)) {
					// Entries that resolve outside the target folder are skipped
					fpath = null;
					continue;
				}
				
				if (entry.isDirectory()) {
					File unzipFile = new File(fpath);
					
					if (deflatedDirName == null) {
						deflatedDirName = file_title;
					}

					if (fpath.startsWith(StorageManager.getInstance().getWritableRoot())) {
						unzipFile.mkdirs();
					} else {
						DocumentFile documentFile = DocumentFiles.fromPath(FileUtils.getParentPath(fpath));
						if (documentFile != null) documentFile.createDirectory(file_title);
					}
				}
				else {

					File unzipFile = new File(fpath);
					OutputStream outputStream = null;
					if (fpath.startsWith(StorageManager.getInstance().getWritableRoot())) {
						outputStream = new FileOutputStream(unzipFile);

					} else {

						DocumentFile documentFile = DocumentFiles.fromPath(FileUtils.getParentPath(fpath));
						DocumentFile cretatedFile = documentFile == null ? null : documentFile.createFile(getMimeType(fpath), file_title);
						if (cretatedFile != null) {
							try {
								outputStream = App.instance.getContentResolver().openOutputStream(cretatedFile.getUri());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					if (outputStream != null) {
						// read returns -1 at the end of the current entry, not the archive, so
						// only this entry's bytes are copied.
						while ((count = zis.read(buffer)) != -1){
							outputStream.write(buffer, 0, count);
						}
						outputStream.close();
						zis.closeEntry();
					} else {
						// Entry skipped, the remaining entries are still extracted
						fpath = null;
					}

				}
			}
			zis.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
		return fpath;
	}

	/**
	 * Compares canonical forms, which resolve ".." segments and symbolic links. The prefix ends in
	 * a separator so a sibling with a longer name is not taken as inside: with base "/out",
	 * "/out/a" is inside and "/out2/a" is not.
	 */
	private static boolean isInsideFolder(String base, String target) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(target).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Zips the file or folder sp into an archive beside it and returns that path, or null when the
	 * source is unreadable, no output opens or writing fails. The name is the source's plus
	 * ".zip", made unique: "Photos" gives "Photos.zip", or "Photos(COPY).zip" when taken.
	 */
	@Override
	public Object compress(BaseActivity context, Object sp) {

		String inputFileName = (String) sp;
		File source = new File(inputFileName);
		String zipName = new StringBuilder().append(FileUtils.getFileName(inputFileName, null)).append(".zip").toString();
		String fullPath = FileUtils.getParentPath(inputFileName);
		String outputPath = new StringBuilder().append(fullPath).append(AppConfig.getInstance().SEPARATOR).toString();

		final int BUFFER_SIZE = 2048;
		String zipPath = null;
		OutputStream outputStream = null;
		ZipOutputStream zipOut = null;

		if (source.canRead()) {
			// The unique name is the one written and returned.
			String f_name = getUniqueName(outputPath + zipName, outputPath);
			zipPath = outputPath + f_name;
			
			File output_dest = new File(outputPath);

			// A writable parent gets a plain file stream; otherwise an application/zip document is
			// created through the document tree, and an unresolvable parent shows a not-writable
			// message.
			if (output_dest.canWrite()) {
				try {
					outputStream = new FileOutputStream(outputPath + f_name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				DocumentFile dfile = DocumentFiles.fromPath(outputPath);
				if (dfile != null) {
					DocumentFile cretatedFile = dfile.createFile("application/zip", f_name);
					try {

						outputStream = App.instance.getContentResolver().openOutputStream(cretatedFile.getUri());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toaster.make(context, new StringBuilder().append(App.instance.getLocalizedString(R.string.rrero)).append("  : ").append(outputPath).append("  (NOT WRITABLE)").toString(), 1).show();
				}
			}

			if (outputStream != null) {
				try {
					zipOut = new ZipOutputStream(new BufferedOutputStream(
							outputStream, BUFFER_SIZE));
					// The empty prefix makes the source's own name the top-level entry.
					addToZip(source, "", zipOut);

				} catch (Exception e) {
					e.printStackTrace();
					zipPath = null;
				} finally {
					// Closing the zip stream writes the archive's central directory and closes the
					// underlying output, on success and failure alike.
					if (zipOut != null) {
						try {
							zipOut.close();
						} catch (Exception zipE) {
							zipE.printStackTrace();
						}
					}
				}
			} else {
				zipPath = null;
			}

		}
		return zipPath;
	}

	@Override
	public String resolveMimeType(Object sp) {
		return getMimeType((String) sp);
	}

}
