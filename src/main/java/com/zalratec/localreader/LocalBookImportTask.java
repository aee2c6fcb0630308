/*
 * Imports local text books into the library through LocalBookController and splits them into
 * chapters stored as byte offsets and lengths. The import methods insert book records either on
 * the caller's thread or on an AsyncTask. For ".ebook" packages they detect zip or rar content,
 * extract the .txt entries, and then either hand the files to a select listener or insert them as
 * one group. Chapter analysis runs in two phases: analyzeChapters reads only the start of a new
 * book, chooses title-based or fixed-line splitting and stores charset, type and status on the
 * book. A later call resumes from the end of the last saved chapter with the chosen splitter, and
 * stopImport sets a volatile flag that every analysis loop checks once per line.
 */
package com.zalratec.localreader;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalratec.R;
import com.zalratec.ReaderApplication;
import com.zalratec.localreader.io.BufferedRaf;
import com.zalratec.localreader.io.CharsetDetector;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.localreader.modal.LocalBookChapter;
import com.zalratec.modal.EBookInfo;
import com.zalratec.util.StringUtils;
import com.utils.io.CloseUtil;
import com.utils.io.FileCompressUtils;
import com.utils.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalBookImportTask{
	
	private final int CHAPTE_GAP_LINE_COUNT = 3;//识别章节的最小行数
	/**
	 * Blank lines are counted too, so a chapter holds a fixed number of lines whatever their
	 * content.
	 */
	private final int FIX_LINE_COUNT=130;//固定章节行数
	/**
	 * Also limits pre-analysis to about ten times this value, 200000 bytes. For example, 200000
	 * bytes read with 12 titles averages 16666 bytes per chapter, so titles are used; with 8
	 * titles the average is 25000, so fixed lines are used.
	 */
	private final int MINOR_CHAPTER_BYTE_COUNT = 20000; // 按标题分章时章节平均字节数需小于此值
	//章节标题前缀及匹配章节标题的正则
	private final String CHAPTER_TITLE_PREFIX = ReaderApplication.getGlobalContext().getString(R.string.chapter_title_prefix);
	/**
	 * Both strings are read from app resources when the object is built, so the global context
	 * must exist before any instance is created.
	 */
	private final String CHAPTER_TITLE_PATTERN= ReaderApplication.getGlobalContext().getString(R.string.chapter_title_pattern);
	/**
	 * Each analysis run overwrites this, from the book's stored charset or by detection, so it is
	 * shared by all tasks started on the same instance.
	 */
	private String mCharset="UTF-8";
	/**
	 * Nothing in this class sets it back to false, so after stopImport every later analysis on
	 * this instance returns false on its first line.
	 */
	private volatile Boolean iStopFlag=false;
	public void stopImport(){
		iStopFlag=true;
	}
	/**
	 * Called from onPostExecute, so callbacks arrive on the main thread.
	 */
	public static interface ImportLocalBookListener{
		public void onImportSuccess();
		public void onImportFail(String error);
	}
	
	
	
	public LocalBookImportTask(){
	}
	
	/**
	 * Runs on the caller's thread. Returns the stored record if the file is already known;
	 * otherwise it inserts a record named after the file without its extension and returns what
	 * insertBook returns.
	 */
	public LocalBook syncImportLocalBook(File file){
		LocalBookController dbController = LocalBookController.getInstance();
		LocalBook bookInDB = dbController.getBookInDB(file);
		if(bookInDB==null){
			LocalBook newBook = new LocalBook();
			newBook.setBname(getFileName(file));
			newBook.setBookPath(file.getAbsolutePath());
			newBook.setLastReadTime(new Date(System.currentTimeMillis()));
			newBook.setChapterIndex(-1);
			bookInDB = dbController.insertBook(newBook);
		}
		return bookInDB;
	}
	

	public static interface ImportLocalBookSelectListener{
		public void onSelectBooks(File[] files);
	}
	
	/**
	 * Validation and extraction run in doInBackground, and database inserts run in onPostExecute.
	 * The error codes are -1 already imported, -2 not a regular file, -3 unsupported type and -4
	 * an archive with no .txt files.
	 */
	public void importEbookLocalBook(final File file,final ImportLocalBookListener listener, final ImportLocalBookSelectListener selectListener){
		AsyncTask<File, String, File[]> importTask = new AsyncTask<File, String, File[]>() {
			
			private int mErrCode = 0;
			
			@Override
			protected File[] doInBackground(File... params) {
				LocalBookController dbController = LocalBookController.getInstance();
				
				File file = params[0];
				File[] files = null;
				String groupName = file.getName();
				String filePath = file.getAbsolutePath();
				// The extension is checked first, so a missing path without ".ebook" reports an
				// unsupported type instead of -2.
				if(!filePath.endsWith(".ebook")){
					mErrCode =-3;
					return files;
				}
				// The import counts as a duplicate if either the file itself or a group named
				// after the package file name already exists.
				if (dbController.getBookInDB(file) != null
					 || dbController.isGroupExist(groupName)) {
					this.mErrCode=-1;
					return files;
				}
				if(!file.isFile()){
					this.mErrCode=-2;
					return files;
				}
				List<LocalBook> bookList = new ArrayList<LocalBook>();
				// The type is judged by content. Zip and rar are extracted; an empty type means
				// the .ebook is itself read as the single text file.
				String fileType = FileUtils.getFileTypeByContent(filePath);

				if("zip".equals(fileType)||"rar".equals(fileType)){
					FileCompressUtils.CompressFilter compressFilter = new FileCompressUtils.CompressFilter() {
						
						@Override
						public boolean filter(boolean isDircetory, String filePath) {
							// Returns true for directories and for entries not ending in .txt. The
							// rename method flattens entry paths, so "vol1/a.txt" under parent p
							// becomes "p/vol1-a.txt" and everything lands in one folder.
							return isDircetory||(StringUtils.isEmpty(filePath)||!filePath.endsWith(".txt"));
						}
						
						@Override
						public String rename(String parentPath, String filePath) {
							return parentPath+"/"+filePath.replace("/", "-");
						}
					};
					// The extraction folder is the archive path without its six-character ".ebook"
					// suffix, so /sd/x.ebook extracts to /sd/x.
					String unzipPath = filePath.substring(0, filePath.length()-6);
					if("zip".equals(fileType)){
						FileCompressUtils.unzip(file.getAbsolutePath(), filePath.substring(0, filePath.length()-6), compressFilter);
					}else{
						FileCompressUtils.unrar(file.getAbsolutePath(), filePath.substring(0, filePath.length()-6), compressFilter);
					}

					File unzipFile = new File(unzipPath);
					// Only .txt files directly inside that folder are collected. A null result
					// (for example a missing folder) is handled the same way as an empty one and
					// gives -4.
					File[] fileList = unzipFile.listFiles(new FilenameFilter() {
											
										   @Override
										   public boolean accept(File dir, String filename) {
											   if(!StringUtils.isEmpty(filename)&&filename.endsWith(".txt"))
												   return true;
											   return false;
										   }
										});

					if(fileList==null || fileList.length==0){
						this.mErrCode = -4;
					}else{
						files = fileList;
					}
					
				}else if(StringUtils.isEmpty(fileType)){
					files = new File[]{
							file
					};
				}else{
					this.mErrCode = -3;
				}
				return files;
			}
			
			// Codes -4 and 0 fall through to the default message, which says the archive has no
			// readable content.
			private String getErrString(){
				String errStr = "压缩文件中没有可读内容";
				switch (this.mErrCode) {
				case -1:
					errStr = "该文件已经导入过";
					break;
				case -2:
					errStr = "导入的内容不存在或不是一个文件";
					break;
				case -3:
					errStr = "暂时不支持这种文件类型";
					break;
				}
				return errStr;
			}

			@Override
			protected void onPostExecute(File[] result) {
				if (result == null || result.length == 0) {

					if (listener != null) {
						listener.onImportFail(getErrString());
					}
				} else if(result.length==1){
					
					File resultFile = result[0];
					LocalBook newBook = new LocalBook();
					newBook.setBname(EBookInfo.getReadableName(file.getName()));
					newBook.setBookPath(resultFile.getAbsolutePath());
					newBook.setLastReadTime(new Date(System.currentTimeMillis()));
					newBook.setChapterIndex(-1);
					// Every insert in this class uses status 2. Chapter analysis later sets 1 or
					// 0, and a book with no chapters yet is pre-analyzed.
					newBook.setImportStatus(2);
					newBook.setGroup(file.getName());
					LocalBookController.getInstance().insertBook(newBook);
	
					if (listener != null) {
						listener.onImportSuccess();
					}
					
				} else {
					// With several files, a select listener makes the choice itself, and
					// syncImportEbookLocalBook inserts a chosen list in the same way. Without one,
					// all files go in as one batch.
					if(selectListener!=null){
						selectListener.onSelectBooks(result);
					}else{
						String groupName = file.getName();
						ArrayList<LocalBook> bookList = new ArrayList<LocalBook>();
						for (File resultFile : result) {
							LocalBook newBook = new LocalBook();
							newBook.setBname(getFileName(resultFile));
							newBook.setBookPath(resultFile.getAbsolutePath());
							newBook.setLastReadTime(new Date(System.currentTimeMillis()));
							newBook.setChapterIndex(-1);
							newBook.setImportStatus(2);
							newBook.setGroup(groupName);
							bookList.add(newBook);
						}
						LocalBookController.getInstance().insertBooks(bookList);
	
						if (listener != null) {
							listener.onImportSuccess();
						}
					}
				}
			}
		};
		importTask.execute(file);
	}
	
	/**
	 * Runs on the caller's thread and does no duplicate check, unlike the asynchronous paths.
	 */
	public void syncImportEbookLocalBook(List<File> files,String groupName){
		ArrayList<LocalBook> bookList = new ArrayList<LocalBook>();
		for(File resultFile:files){
			LocalBook newBook = new LocalBook();
			newBook.setBname(getFileName(resultFile));
			newBook.setBookPath(resultFile.getAbsolutePath());
			newBook.setLastReadTime(new Date(System.currentTimeMillis()));
			newBook.setChapterIndex(-1);
			newBook.setImportStatus(2);
			newBook.setGroup(groupName);
			bookList.add(newBook);
		}
		LocalBookController.getInstance().insertBooks(bookList);
	}
	
	/**
	 * The batch is all-or-nothing. The first file already in the database returns -1 before
	 * insertBooks runs, so none of the books built so far are stored, and the failure message is
	 * empty.
	 */
	public void importLocalBook(List<File> files,final ImportLocalBookListener listener){
		AsyncTask<List<File>, String, Integer> importTask = new AsyncTask<List<File>, String, Integer>() {
			
			@Override
			protected Integer doInBackground(List<File>... params) {
				List<File> files = params[0];
				LocalBookController dbController = LocalBookController.getInstance();
				ArrayList<LocalBook> bookList = new ArrayList<LocalBook>();
				for(File file:files){
					LocalBook bookInDB = dbController.getBookInDB(file);
					if(bookInDB!=null){
						return -1;
					}
					LocalBook newBook = new LocalBook();
					newBook.setBname(getFileName(file));
					newBook.setBookPath(file.getAbsolutePath());
					newBook.setLastReadTime(new Date(System.currentTimeMillis()));
					newBook.setChapterIndex(-1);
					newBook.setImportStatus(2);
					bookList.add(newBook);
				}
				dbController.insertBooks(bookList);
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if (listener != null) {
					if(result==0){
						listener.onImportSuccess();
					}else{
						listener.onImportFail("");
					}
				}
			}
		};
		importTask.execute(files);
	}
	
	public static interface ImportLocalBookChapterListener{
		public void onImportPreAnalyze();
		public void onImportProgress();
		public void onImportSuccess();
		public void onImportCancel(String error);
	}
	
	/**
	 * Status 1 means pre-analysis stopped early, so the rest is read with the splitter stored on
	 * the book (type 0 titles, otherwise lines). Otherwise a book with no chapters is pre-analyzed
	 * and reported through onImportPreAnalyze, and any other book counts as complete.
	 * onImportProgress is called directly from the worker thread.
	 */
	public void importLocalBookChaptersExtra(final LocalBook book,final ImportLocalBookChapterListener listener){
		
		AsyncTask<LocalBook, String, Integer> analyzeTask = new AsyncTask<LocalBook, String, Integer>() {
			
			final static int RESULT_PRE_DONE  = 1001;
			final static int RESULT_IMPORT_CANCEL = 1002;
			final static int RESULT_IMPORT_DONE = 1003;
			
			@Override
			protected Integer doInBackground(LocalBook... params) {
				LocalBook book = params[0];
				File bookFile = new File(book.getBookPath());
				LocalBookController dbController = LocalBookController.getInstance();
				long readStartPos = 0;
				//预分析已完成 从已保存的最后一章之后继续分析
				if(book.getImportStatus()==1){
					List<LocalBookChapter> chapters = dbController.getChaptersByBid(book.getBid());
					if(chapters!=null&&chapters.size()>0){
						LocalBookChapter lastChapter = chapters.get(chapters.size()-1);
						// Pre-analysis drops its unfinished last chapter, so this end offset is
						// where that chapter began. For example, a saved last chapter starting at
						// 195000 with length 5000 resumes reading at 200000.
						readStartPos = lastChapter.getStartOffset()+lastChapter.getLength();
					}
					if(book.getChapterType()==0){
						boolean isSuccess = analyzeChaptersByTitle(bookFile, dbController, book, listener, readStartPos);
						return isSuccess?RESULT_IMPORT_DONE:RESULT_IMPORT_CANCEL;
					}else{
						boolean isSuccess = analyzeChaptersByLines(bookFile, dbController, book, listener, readStartPos);
						return isSuccess?RESULT_IMPORT_DONE:RESULT_IMPORT_CANCEL;
					}
				}
				if(book.getTotalChapter()==0){
					boolean isSuccess =analyzeChapters(bookFile, dbController, book, listener);
					return isSuccess?RESULT_PRE_DONE:RESULT_IMPORT_CANCEL;
				}
				return RESULT_IMPORT_DONE;
				
			}
			@Override
			protected void onPostExecute(Integer result) {
				if(listener!=null){
					switch (result) {
					case RESULT_IMPORT_DONE:
						listener.onImportSuccess();
						break;
					case RESULT_IMPORT_CANCEL:
						listener.onImportCancel("");
						break;
					case RESULT_PRE_DONE:
						listener.onImportPreAnalyze();
						break;

					default:
						break;
					}
				}
			}
		};
		analyzeTask.execute(book);
	}
	
	/**
	 * Numbering continues from the book's total chapter count. A chapter's length is only known
	 * when the next title appears, so the newest chapter always stays in memory while earlier ones
	 * are saved in batches.
	 */
	private boolean analyzeChaptersByTitle(File bookFile,LocalBookController dbController,LocalBook book,ImportLocalBookChapterListener listener,long startPos){
		long curPos = 0;
		long titleChapterPos = 0;
		int cidx = 0;
		long curIndex = 0;
		long lastTitleChapterIndex = 0;
		boolean isFirst = false;
		ArrayList<LocalBookChapter> chapterList = new ArrayList<>();
		BufferedRaf fpIn = null;
		try{
			fpIn = new BufferedRaf(bookFile,"r");
			fpIn.seek(startPos);
			curPos = fpIn.getFilePointer();
			titleChapterPos = curPos;
			mCharset = book.getCharset();
			cidx=book.getTotalChapter();
			while(true){
				String line = fpIn.readNextLine();
				if (line==null) break;
				if(iStopFlag) return false;
				
				//按原始字节重新以文件编码解码
				String convertStr = new String(line.getBytes("ISO-8859-1"), mCharset);
				curIndex++;
				//第一个若不是章节 存为0章节
				if((titleChapterPos==curPos||!isFirst)
						&&(!TextUtils.isEmpty(convertStr.trim()))
						){
					LocalBookChapter chinfo = new LocalBookChapter();
					chinfo.setStartOffset(curPos);
					chinfo.setTitle(convertStr.trim());
					chinfo.setCidx(cidx);
					chapterList.add(chinfo);
					lastTitleChapterIndex = curIndex;
					cidx++;
					isFirst=true;
				}
				//章节插入到文章的开始位置 则不需要重复创建0章节
				if(isFirst&&titleChapterPos!=curPos&&isChapterTitle(convertStr)
						&&(curIndex - lastTitleChapterIndex > CHAPTE_GAP_LINE_COUNT)){
					LocalBookChapter chinfo = new LocalBookChapter();
					chinfo.setStartOffset(curPos);
					chinfo.setTitle(convertStr.trim());
					chinfo.setCidx(cidx);
					
					chapterList.add(chinfo);
					if(chapterList.size()>1){
						LocalBookChapter lastChinfo = chapterList.get(chapterList.size()-2);
						lastChinfo.setLength(curPos-lastChinfo.getStartOffset());
					}
					lastTitleChapterIndex = curIndex;
					cidx++;
				}
				
				// curPos is updated only after the checks, so each offset recorded above is the
				// start of its line.
				curPos = fpIn.getFilePointer();
				//长度已确定的前5章先入库 最后一章留待计算长度
				if (chapterList.size() == 6) {
					dbController.insertBookChapters(book,
							chapterList.subList(0, 5));
					ArrayList<LocalBookChapter> list = new ArrayList<>();
					list.add(chapterList.get(5));
					chapterList = list;
					listener.onImportProgress();
				}
			}//while
			if (chapterList.size() > 0) {
				LocalBookChapter lastInfo = chapterList
						.get(chapterList.size() - 1);
				// For example, a last chapter starting at 300000 in a 310000-byte file gets length
				// 10000.
				lastInfo.setLength(bookFile.length()
						- lastInfo.getStartOffset());
			}
			// The status is set before the final batch is saved, so status 0 travels with the last
			// chapters and marks the book as fully analyzed.
			book.setImportStatus(0);
			dbController.insertBookChapters(book, chapterList);
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			CloseUtil.close(fpIn);
		}
		return true;
	}
	
	/**
	 * The first line read always opens a chapter at readStartPos, even if it is blank. Titles come
	 * from a resource string with the 1-based number cidx+1.
	 */
	private boolean analyzeChaptersByLines(File bookFile,LocalBookController dbController,LocalBook book,ImportLocalBookChapterListener listener,long readStartPos){
		long curPos = 0;
		long lineChapterChannPos = 0;
		int cidx = 0;
		int currentDefaultChapterLineCount =0;
		ArrayList<LocalBookChapter> chapterList = new ArrayList<>();
		BufferedRaf fpIn = null;
		try{
			fpIn = new BufferedRaf(bookFile,"r");
			fpIn.seek(readStartPos);
			curPos = fpIn.getFilePointer();
			lineChapterChannPos = curPos;
			mCharset = book.getCharset();
			cidx=book.getTotalChapter();
			while(true){
				String line = fpIn.readNextLine();
				if (line==null) break;
				if(iStopFlag) return false;
				currentDefaultChapterLineCount++;
				//起始位置先创建一个章节
				if(lineChapterChannPos==curPos){
					LocalBookChapter chinfo = new LocalBookChapter();
					chinfo.setStartOffset(curPos);
					chinfo.setTitle(ReaderApplication.getGlobalContext().getString(R.string.bookmark_auto_title, cidx+1));
					chinfo.setCidx(cidx);
					chapterList.add(chinfo);
					cidx++;
				}
				//每满固定行数 切分出一个新章节
				if(currentDefaultChapterLineCount>=FIX_LINE_COUNT){
					LocalBookChapter chinfo = new LocalBookChapter();
					chinfo.setStartOffset(curPos);
					chinfo.setTitle(ReaderApplication.getGlobalContext().getString(R.string.bookmark_auto_title, cidx+1));
					
					chinfo.setCidx(cidx);
					chapterList.add(chinfo);
					if(chapterList.size()>1){
						LocalBookChapter lastCHinfo = chapterList.get(chapterList.size()-2);
						lastCHinfo.setLength(curPos-lastCHinfo.getStartOffset());
					}
					currentDefaultChapterLineCount=0;
					cidx++;
				}
				curPos = fpIn.getFilePointer();
				//长度已确定的前5章先入库 最后一章留待计算长度
				if (chapterList.size() == 6) {
					dbController.insertBookChapters(book,
							chapterList.subList(0, 5));
					ArrayList<LocalBookChapter> list = new ArrayList<>();
					list.add(chapterList.get(5));
					chapterList = list;
					listener.onImportProgress();
				}
			}//while
			if (chapterList.size() > 0) {
				LocalBookChapter lastChapter = chapterList.get(chapterList.size() - 1);
				lastChapter.setLength(bookFile.length()-lastChapter.getStartOffset());
			}
			book.setImportStatus(0);
			dbController.insertBookChapters(book, chapterList);
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			CloseUtil.close(fpIn);
		}
		return true;
	}
	
	
	/**
	 * A single pass builds title-based and fixed-line candidate lists side by side, then keeps one
	 * of them and stores the charset, chapter type and status on the book.
	 */
	private boolean analyzeChapters(File bookFile,LocalBookController dbController,LocalBook book,ImportLocalBookChapterListener listener){
		long curPos = 0;
		long titleChapterPos = 0;
		long curIndex = 0;
		long lastTitleChapterIndex = 0;
		boolean needToExit=false;
		ArrayList<LocalBookChapter> chapterList = new ArrayList<>();
		ArrayList<LocalBookChapter> titleCHapterList = new ArrayList<>();
		ArrayList<LocalBookChapter> lineCHapterList = new ArrayList<>();
		BufferedRaf fpIn = null;
		try{
			fpIn = new BufferedRaf(bookFile,"r");
			curPos = fpIn.getFilePointer();
			titleChapterPos = curPos;
			// The charset is detected through a separate stream over the whole file.
			mCharset = getCharset(bookFile);
			fpIn.seek(0);
			boolean isFirst = false;
			int currentDefaultChapterLineCount =0;
			while(true){
				String line = fpIn.readNextLine();
				if (line==null) break;
				if(iStopFlag){
					return false;
				}
				if(needToExit) break;
				
				//按原始字节重新以文件编码解码
				String convertStr = new String(line.getBytes("ISO-8859-1"), mCharset);
				curIndex++;
				currentDefaultChapterLineCount++;
				//第一个若不是章节 存为0章节
				if((titleChapterPos==curPos||!isFirst)
						&&(!TextUtils.isEmpty(convertStr.trim()))
						){
					LocalBookChapter chinfo = new LocalBookChapter();
					chinfo.setStartOffset(curPos);
					chinfo.setTitle(convertStr.trim());
					chinfo.setCidx(titleCHapterList.size());
					titleCHapterList.add(chinfo);
					
					LocalBookChapter lineCHinfo = new LocalBookChapter();
					lineCHinfo.setStartOffset(curPos);
					lineCHinfo.setTitle(ReaderApplication.getGlobalContext().getString(R.string.bookmark_auto_title, lineCHapterList.size() + 1));
					
					lineCHinfo.setCidx(lineCHapterList.size());
					lineCHapterList.add(lineCHinfo);
					lastTitleChapterIndex = curIndex;
					isFirst=true;
				}
				//章节插入到文章的开始位置 则不需要重复创建0章节
				if(isFirst&&titleChapterPos!=curPos&&isChapterTitle(convertStr)
						&&(curIndex - lastTitleChapterIndex > CHAPTE_GAP_LINE_COUNT)){
					LocalBookChapter chinfo = new LocalBookChapter();
					chinfo.setStartOffset(curPos);
					chinfo.setTitle(convertStr.trim());
					chinfo.setCidx(titleCHapterList.size());
					titleCHapterList.add(chinfo);
					if(titleCHapterList.size()>1){
						LocalBookChapter lastCHinfo = titleCHapterList.get(titleCHapterList.size()-2);
						lastCHinfo.setLength(curPos-lastCHinfo.getStartOffset());
					}
					lastTitleChapterIndex = curIndex;
				}
				
				//每满固定行数 切分出一个新章节
				if(currentDefaultChapterLineCount>=FIX_LINE_COUNT){
					LocalBookChapter chinfo = new LocalBookChapter();
					chinfo.setStartOffset(curPos);
					chinfo.setTitle(ReaderApplication.getGlobalContext().getString(R.string.bookmark_auto_title, lineCHapterList.size() + 1));
					chinfo.setCidx(lineCHapterList.size());
					lineCHapterList.add(chinfo);
					if(lineCHapterList.size()>1){
						LocalBookChapter lastCHinfo = lineCHapterList.get(lineCHapterList.size()-2);
						lastCHinfo.setLength(curPos-lastCHinfo.getStartOffset());
					}
					currentDefaultChapterLineCount=0;
				}
				
				curPos = fpIn.getFilePointer();
				//预分析只读取文件开头部分
				if(curPos>=MINOR_CHAPTER_BYTE_COUNT*10){
					needToExit=true;
				}
				
			}//while
			fpIn.close();
			fpIn = null;
			// When the read stops early, the last chapter in each list has no known length and is
			// dropped. It is rebuilt from its start offset when the import resumes. After a full
			// read, lengths run to the end of the file and curPos becomes the file size for the
			// average below.
			if(needToExit){
				if(titleCHapterList.size()>0){
					titleCHapterList.remove(titleCHapterList.size()-1);
				}
				if(lineCHapterList.size()>0){
					lineCHapterList.remove(lineCHapterList.size()-1);
				}
			}else{
				if (titleCHapterList.size() > 0) {
					LocalBookChapter lastInfo = titleCHapterList
							.get(titleCHapterList.size() - 1);
					lastInfo.setLength(bookFile.length()
							- lastInfo.getStartOffset());
				}
				if (lineCHapterList.size() > 0) {
					LocalBookChapter lastInfo = lineCHapterList.get(lineCHapterList.size() - 1);
					lastInfo.setLength(bookFile.length()- lastInfo.getStartOffset());
				}
				curPos = bookFile.length();
			}
			//章节平均大小足够小时按标题分章 否则按固定行数分章
			if(titleCHapterList.size()>0&&(curPos/titleCHapterList.size())<MINOR_CHAPTER_BYTE_COUNT){
				chapterList = titleCHapterList;
				book.setChapterType(0);
			}else{
				chapterList = lineCHapterList;
				book.setChapterType(1);
			}
			// Status 1 makes the next importLocalBookChaptersExtra call resume the chosen
			// splitter; status 0 means every chapter has been stored.
			book.setImportStatus(needToExit?1:0);
			book.setCharset(mCharset);
			dbController.insertBookChapters(book, chapterList);
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			CloseUtil.close(fpIn);
		}
		return true;
	}
	
	
	
	/**
	 * The pattern is compiled on every call and matched with find, so a match anywhere in the line
	 * counts. Null or empty text is never a title.
	 */
	private boolean isChapterTitle(String text){
		boolean isTitle=false;
		if(!TextUtils.isEmpty(text)){
			Pattern p = Pattern.compile(CHAPTER_TITLE_PATTERN);
			Matcher m = p.matcher(text);
			isTitle = m.find();
		}
		return isTitle;
	}
	
	
	
	/**
	 * Only the last extension is removed, so "a.b.txt" gives "a.b". A name whose only dot comes
	 * first, such as ".txt", is kept whole because the index must be greater than 0.
	 */
	private String getFileName(File file){
		int indexOfPoint = file.getName().lastIndexOf(".");
		if(indexOfPoint>0){
			return file.getName().substring(0, indexOfPoint);
		}
		return file.getName();
	}
	
	
	/**
	 * Uses the first candidate from detectAllCharset. It falls back to UTF-8 when there is no
	 * candidate or when any exception occurs.
	 */
	public String getCharset(File srcFile) {
		String resultCharset = "UTF-8";
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(
					new FileInputStream(srcFile));
			CharsetDetector charDect = new CharsetDetector();
			String[] probableSet = charDect.detectAllCharset(bis);
			if (probableSet != null && probableSet.length > 0)
				resultCharset = probableSet[0];
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CloseUtil.close(bis);
		}
		return resultCharset;
	}
}
