package com.selvania.mobileappgbl3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static; apart from PaperSizeList, all state shared between calls lives in the
 * saved keys, not in fields.
 */
public class PrintFile {
	/**
	 * Paper table read by PDF_Search_PaperSize. Each entry's index equals its position in the
	 * list, which TIS_PDF_Page_Render relies on when it passes the returned index to get(). The
	 * second and third values are compared with PDF page sizes in points; the last two are divided
	 * by 25.4 and multiplied by the dpi, so they are used as millimetres. The search stops at the
	 * first match in list order, so reordering entries changes which size is picked, and the
	 * default of 20 assumes the list ends at index 20.
	 */
	public static List<PaperSize> PaperSizeList = new ArrayList<PaperSize>() {
		{
			// The instance initialiser of this anonymous ArrayList subclass fills the list once,
			// when the class is loaded; the list itself stays public and mutable.
			add(new PaperSize(0, 396, 612, 140, 216));
			add(new PaperSize(1, 419, 595, 148, 210));
			add(new PaperSize(2, 516, 728, 182, 257));
			add(new PaperSize(3, 552, 765, 195, 270));
			add(new PaperSize(4, 595, 419, 210, 148));
			add(new PaperSize(5, 595, 842, 210, 297));
			add(new PaperSize(6, 595, 935, 210, 330));
			add(new PaperSize(7, 612, 396, 216, 140));
			add(new PaperSize(8, 616, 613, 217, 216));
			add(new PaperSize(9, 612, 792, 216, 280));
			add(new PaperSize(10, 612, 936, 216, 331));
			add(new PaperSize(11, 612, 1008, 216, 356));
			add(new PaperSize(12, 728, 515, 257, 182));
			add(new PaperSize(13, 729, 1008, 258, 356));
			add(new PaperSize(14, 728, 1031, 257, 364));
			add(new PaperSize(15, 756, 552, 267, 195));
			add(new PaperSize(16, 765, 1105, 270, 390));
			add(new PaperSize(17, 792, 612, 280, 216));
			add(new PaperSize(18, 792, 1224, 280, 432));
			add(new PaperSize(19, 842, 595, 297, 210));
			add(new PaperSize(20, 842, 1191, 297, 420));
		}
	};



	/**
	 * Starts a print job for one file and resets the job settings first, so the page selection,
	 * range mode and copy count of an earlier job do not carry over. The file is routed by
	 * Model_GlobalVariable.isPDF on its name; the debug folder path is used only by the PDF
	 * branch, as the folder that receives the preview page images.
	 */
	public static void toPrintFile(Context context, File file,Boolean isQRCode) {
		final String FUNCTION_TAG = "==toPrintFile==";

		String FilePath = file.getAbsolutePath();
		String FolderPath = Model_GlobalVariable.getFolderPath("debug",context);

		Model_GlobalVariable.LOG(FUNCTION_TAG, "FilePath = " + FilePath, Model_GlobalVariable.INFO);

		Model_GlobalVariable.Write_Int_spEditor(context, "preview select page", 0);
		Model_GlobalVariable.Write_Int_spEditor(context, "mode", Model_GlobalVariable.g().TOTAL);
		Model_GlobalVariable.Write_String_spEditor(context, "Copies", "1");
		if (Model_GlobalVariable.isPDF(file.getName())) {
			processPdfFile(context,file,FolderPath);
		} else {
			processJPGFile(context,file,isQRCode);
		}
	}

	/**
	 * Stores an image as a one-page job: "pickedFile" gets the absolute path, the page count and
	 * the range are both 1, and the type is JPEG.
	 */
	private static void processJPGFile(Context context, File JPGFILE,Boolean isQRCode) {
		final String FUNCTION_TAG = "==processJPGFile==";

		String Filename;
		// A QR code job stores null as "pickedFilename", so the generated temporary file name is
		// never kept as the user's file name.
		if (isQRCode){
			Filename = null;
		}
		else{
			Filename = JPGFILE.getName();
		}
		Model_GlobalVariable.Write_String_spEditor(context,"pickedFilename",Filename);

		Model_GlobalVariable.Write_String_spEditor(context,"pickedFile", JPGFILE.getAbsolutePath());

		Model_GlobalVariable.Write_Int_spEditor(context,"Preview Total Page",1);
		Model_GlobalVariable.Write_Int_spEditor(context,"ImageType",Model_GlobalVariable.g().JPEG) ;
		Model_GlobalVariable.Write_String_spEditor(context, "start","1");
		Model_GlobalVariable.Write_String_spEditor(context, "end","1");

		Model_GlobalVariable.LOG(FUNCTION_TAG, "pickedFile = " + JPGFILE.getAbsolutePath(), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(FUNCTION_TAG, "Preview Totalpage = 1", Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(FUNCTION_TAG, "ImageType = 1", Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(FUNCTION_TAG, "Page Range Start = 1", Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(FUNCTION_TAG, "Page Range end = 1", Model_GlobalVariable.INFO);

		// The settings screen opens unless the saved "QRCode flg" is 2; with no saved value, the
		// default of 0 lets it open.
		if (Model_GlobalVariable.Read_Int_spEditor(context,"QRCode flg",0) != 2) {
			gotoPrintSettingsPage(context);
		}
	}

	/**
	 * Resetting "PDF PW" keeps a password from an earlier file from being tried on this one.
	 * DecodePDF is called with show_input_password set, so if this file needs a password the user
	 * sees the entry dialog rather than the wrong-password dialog.
	 */
	private static void processPdfFile(Context context, File pdfFile, String FolderPath) {
		final String FUNCTION_TAG = "==processPdfFile==";

		String mPdfFilePath = pdfFile.getAbsolutePath();
		Model_GlobalVariable.Write_String_spEditor(
				context, 
				"PDF PW", 
				"");

		if (mPdfFilePath != null){ 
			DecodePDF(context,pdfFile,FolderPath,true);
		} else {
			Model_GlobalVariable.LOG(FUNCTION_TAG, "PDF File Path null.", Model_GlobalVariable.ERROR);
		}
	}

	/**
	 * Renders every page of a PDF at one pixel per page point and writes each page as a
	 * quality-100 JPEG named pdf_page<n>.TMP. OutputFolderPath is joined to the name directly, so
	 * it must end with a separator. The numbering continues after the saved "Scan PDF Convert
	 * Count", so output from several files can share one folder; this method reads that count but
	 * does not update it. Returns the page count, or 0 when the file will not open or a page
	 * cannot be written.
	 */
	public static int processScanPdfFile(Context cx, File pdfFile, String OutputFolderPath, int w, int h) {
		final String FUNCTION_TAG = "==processScanPdfFile==";

		String mPdfFilePath = pdfFile.getAbsolutePath();

		Boolean pdfflg = false;
		int pageCount = 0;

		if (mPdfFilePath != null){
			Global.Init(cx);

			Document m_doc = new Document();
			int ret = TIS_Open_PDF(m_doc, mPdfFilePath, null);

			if (ret == 0) {
				pdfflg = true;
			} else {
				m_doc.Close();
			}

			if(pdfflg)
			{
				pageCount = m_doc.GetPageCount();

				int cnt = Model_GlobalVariable.Read_Int_spEditor(cx, "Scan PDF Convert Count", 0);

				for (int currentpage = 1; currentpage <= pageCount; currentpage++) {
					// With a saved count of 3, page 1 of this file is written as pdf_page4.TMP and
					// page 2 as pdf_page5.TMP.
					String mPdfFileOutputPath = OutputFolderPath + "pdf_page" + Integer.toString(cnt + currentpage) + ".TMP";
					// The library numbers pages from 0 while the loop counts from 1, hence the -1
					// on every page call.
					int pageWidth = Math.round(m_doc.GetPageWidth(currentpage - 1));
					int pageHeight = Math.round(m_doc.GetPageHeight(currentpage - 1));

					Model_GlobalVariable.LOG(FUNCTION_TAG, "PDF pageWidth  = " + String.valueOf(pageWidth), Model_GlobalVariable.INFO);
					Model_GlobalVariable.LOG(FUNCTION_TAG, "PDF pageHeight = " + String.valueOf(pageHeight), Model_GlobalVariable.INFO);

					Page pdfpage = m_doc.GetPage(currentpage - 1);
					Bitmap PageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
					float m_ratio = 1.0f;
					// At ratio 1, one page point maps to one pixel, which matches the bitmap built
					// from the rounded page size; the y scale is negated and shifted by the full
					// page height.
					Matrix mat = new Matrix(m_ratio, -m_ratio, 0, m_doc.GetPageHeight(currentpage - 1) * m_ratio);
					pdfpage.RenderPrepare(PageBitmap);
					pdfpage.RenderToBmp(PageBitmap, mat);
					BMP bmp = new BMP();
					bmp.Create(PageBitmap);
					bmp.MulAlpha();
					bmp.Free(PageBitmap);
					pdfpage.Close();

					// A write failure returns 0 at once; JPEG files already written for earlier
					// pages stay in the folder.
					try {
						FileOutputStream fOut = new FileOutputStream(mPdfFileOutputPath);
						PageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
						fOut.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Model_GlobalVariable.LOG(FUNCTION_TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
						return 0;
					} catch (IOException e) {
						e.printStackTrace();
						Model_GlobalVariable.LOG(FUNCTION_TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
						return 0;
					}

				}


				m_doc.Close();
			}
			else {
				Model_GlobalVariable.LOG(FUNCTION_TAG, "PDF File Failed.", Model_GlobalVariable.ERROR);
				pageCount = 0;
			}
		} else {
			Model_GlobalVariable.LOG(FUNCTION_TAG, "PDF File Path null.", Model_GlobalVariable.ERROR);
			pageCount = 0;
		}

		return  pageCount;
	}

	/**
	 * Shows the password prompt for an encrypted PDF. OK stores the typed text in "PDF PW" and
	 * calls DecodePDF with show_input_password false, so a wrong entry leads to
	 * Incorrect_Password_Dialog rather than to this dialog again. Cancel only closes the dialog,
	 * which ends the flow with nothing set up for printing.
	 */
	private static void InputPassword(final Context context,final File pdfFile,final String FolderPath) {
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.messagebox_input_pdfuserpassword, null);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText) promptsView.findViewById(R.id.PdfPassword_Et);
		final CheckBox mCheckBox = (CheckBox) promptsView.findViewById(R.id.PdfPassword_checkbox);
		userInput.setText("");


		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When the box is checked, the visible-password variation shows the typed text;
				// when it is unchecked, the text class with the password variation masks it again.
				if (isChecked) {
					userInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					userInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		// Because the dialog is not cancelable, back presses and outside touches do not dismiss
		// it; only the two buttons end it.
		alertDialogBuilder.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String PDFUserPassword = userInput.getText().toString();
								Model_GlobalVariable.Write_String_spEditor(
										context, "PDF PW",
										PDFUserPassword);
								dialog.cancel();
								DecodePDF(context, pdfFile, FolderPath, false);
							}
						})
				.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		final AlertDialog alertDialog = alertDialogBuilder.create();
		// The dialog's buttons exist only once it is shown, so their colour is set in the show
		// listener.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#FF6F00"));
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FF6F00"));
			}
		});

		// The keyboard is opened straight away, so the user can type the password without tapping
		// the field.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
	}

	/**
	 * Tells the user the password was rejected. OK calls DecodePDF with show_input_password true;
	 * since "PDF PW" still holds the rejected text, that open reports -1 again and InputPassword
	 * appears. This gives a retry loop of entry, error, entry until a password works or the user
	 * cancels.
	 */
	private static void Incorrect_Password_Dialog(final Context context, final File pdfFile,final String FolderPath) {
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.messagebox_error_message, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setView(promptsView);
		final TextView error_message = (TextView) promptsView.findViewById(R.id.error_message_Tv);
		error_message.setText(context.getResources().getString(R.string.str_bad_password));
		alertDialogBuilder.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								DecodePDF(context, pdfFile, FolderPath, true);
							}
						})
				.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#FF6F00"));
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FF6F00"));
			}
		});

		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
	}

	/**
	 * Shown when a PDF opens but its print permission bit is clear. Its single button only closes
	 * it, and nothing is written for printing, so the settings screen is never opened.
	 */
	private static void No_Print_Permission_Dialog(Context context) {
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.messagebox_error_message, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptsView);
		final TextView error_message = (TextView) promptsView.findViewById(R.id.error_message_Tv);
		error_message.setText(context.getResources().getString(R.string.str_no_print_allowed));

		alertDialogBuilder.setCancelable(false)
		.setPositiveButton(context.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FF6F00"));
			}
		});

		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
	}

	/**
	 * Opens the PDF with the saved "PDF PW". A -1 result shows one of the two dialogs, and those
	 * dialogs call back into this method; it never retries by itself. A damaged file also arrives
	 * here as -1 from TIS_Open_PDF, so it gets the password prompt too. Any other failure code
	 * ends without a message. When the open succeeds and printing is allowed, the preview pages
	 * are rendered, the job keys are written and, for a document with pages, the settings screen
	 * opens.
	 */
	private static void DecodePDF(Context context, File pdfFile, String FolderPath, boolean show_input_password) {
		final String FUNCTION_TAG = "==DecodePDF==";

		String mPdfFilePath = pdfFile.getAbsolutePath();
		boolean do_flg = false;
		Model_GlobalVariable.LOG(FUNCTION_TAG,"mPdfFilePath = " + mPdfFilePath,Model_GlobalVariable.INFO) ;

		// Global.Init is called before any Document is created; every entry point in this class
		// that opens a PDF does the same.
		Global.Init(context);

		Document m_doc = new Document();
		// The password is read from the saved key rather than passed in, because the dialogs store
		// the user's entry there before they call back.
		int ret = TIS_Open_PDF(m_doc,pdfFile.getAbsolutePath(),Model_GlobalVariable.Read_String_spEditor(
				context,"PDF PW",""));
		if (ret == -1) {
			if (show_input_password) {
				InputPassword(context, pdfFile, FolderPath);
			} else {
				Incorrect_Password_Dialog(context, pdfFile, FolderPath);
			}
		} else if (ret == 0) {
			// Check_PDF_Print_Flg opens the file a second time with its own Document; m_doc stays
			// open meanwhile.
			if (Check_PDF_Print_Flg(
					context,mPdfFilePath,
					Model_GlobalVariable.Read_String_spEditor(context,"PDF PW", "")) ) {
				do_flg = true;
			} else {
				No_Print_Permission_Dialog(context);
			}
		}

		// TIS_PDFtoImages closes m_doc itself, so this method closes it only on the other path;
		// closing it in both places would close it twice.
		if (do_flg) {
			// At the preview resolution, TIS_PDF_Page_Render skips grayscale, paper fitting and
			// rotation, so the previews keep the page's own proportions.
			int mPdfTotalPageCount = TIS_PDFtoImages(context,m_doc,mPdfFilePath,FolderPath,Model_GlobalVariable.g().DEF_PDF_PREVIEW_RESOLUTION);

			Model_GlobalVariable.Write_String_spEditor(context,"pickedFilename",pdfFile.getName());
			Model_GlobalVariable.Write_Int_spEditor(context,"ImageType",Model_GlobalVariable.g().PDF) ;
			Model_GlobalVariable.Write_String_spEditor(context,"start", "1");
			// The default range covers the whole document, from "1" to the page count.
			// "OriginalPDF" is the source that TIS_Make_PDF_Print_File later copies, and the print
			// resolution starts at DPI_300_ITEM.
			Model_GlobalVariable.Write_String_spEditor(context,"end", String.valueOf(mPdfTotalPageCount));
			Model_GlobalVariable.Write_String_spEditor(context,"OriginalPDF", mPdfFilePath);
			Model_GlobalVariable.Write_Int_spEditor(context,"Print Resolution", Model_GlobalVariable.g().DPI_300_ITEM);

			Model_GlobalVariable.LOG(FUNCTION_TAG, "Original PDF = " + Model_GlobalVariable.Read_String_spEditor(context, "OriginalPDF", null), Model_GlobalVariable.INFO);
			Model_GlobalVariable.LOG(FUNCTION_TAG,"Totalpage = " + String.valueOf(mPdfTotalPageCount),Model_GlobalVariable.INFO) ;
			Model_GlobalVariable.LOG(FUNCTION_TAG,"ImageType = 2",Model_GlobalVariable.INFO) ;
			Model_GlobalVariable.LOG(FUNCTION_TAG,"Page Range Start = 1",Model_GlobalVariable.INFO) ;
			Model_GlobalVariable.LOG(FUNCTION_TAG,"Page Range end = " + String.valueOf(mPdfTotalPageCount),Model_GlobalVariable.INFO) ;

			// A document with zero pages still gets its keys written, but the settings screen is
			// not opened.
			if (mPdfTotalPageCount != 0) {
				gotoPrintSettingsPage(context);
			}
		} else {
			m_doc.Close();
		}
	}

	/**
	 * No FLAG_ACTIVITY_NEW_TASK is added to the intent, so the context passed down from
	 * toPrintFile has to be an Activity for startActivity to work.
	 */
	private static void gotoPrintSettingsPage(Context context) {
		Intent intent_PrintSettings = new Intent();
		intent_PrintSettings.setClass(context, Activity_PrintSettings.class);
		context.startActivity(intent_PrintSettings);
	}

	/**
	 * Builds a QR code from the print device address, saves it as a JPEG and sends it through
	 * toPrintFile as a QR job. An encoding or file error is logged and nothing is printed.
	 */
	public static void toPrintQRCode(Context context){
		final String TAG = "==toPrintQRCode==";

		String QRCodeContent = Model_GlobalVariable.get_HTTP_IP(
				Model_GlobalVariable.Read_String_spEditor(context, "Print Device IP", null));
		Model_GlobalVariable.LOG(TAG, "QRCodeContent = " + QRCodeContent, Model_GlobalVariable.INFO);
		// The code is encoded as a 268 by 268 pixel square; overlay then centres it on a
		// background of DEF_QRCODE_OUTPUT_WIDTH by DEF_QRCODE_OUTPUT_HEIGHT.
		int QRCodeWidth = 268;
		int QRCodeHeight = 268;

		try {
			BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
			Bitmap bitmap = barcodeEncoder.encodeBitmap(QRCodeContent, BarcodeFormat.QR_CODE, QRCodeWidth, QRCodeHeight);

			Bitmap finalQRCodeBmp = overlay(bitmap);

			String FolderPath = Model_GlobalVariable.getFolderPath("debug", context);
			// The file name is fixed, so each call overwrites the previous QR image.
			String QRCodeFilePath = FolderPath + "MFPQRCODE.TMP";

			FileOutputStream fOut = new FileOutputStream(QRCodeFilePath);
			finalQRCodeBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();

			File QRCode = new File(QRCodeFilePath);
			// With isQRCode true, processJPGFile, if the file is not taken as a PDF, stores null
			// instead of the temporary file name.
			toPrintFile(context,
					QRCode,
					true);
		} catch (WriterException e) {
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		}
	}

	// Centres the QR code on a white page-sized background.
	private static Bitmap overlay(Bitmap qrcodebmp) {
		// The start point is half the background size minus half the code size; with a background
		// 1200 wide, the code starts at 600 - 134 = 466. Integer division shifts an odd leftover
		// one pixel toward the top left, and a background smaller than the code gives a negative
		// start, so the canvas clips the code.
		int BackgroundWidth = Model_GlobalVariable.g().DEF_QRCODE_OUTPUT_WIDTH;
		int BackgroundHeight = Model_GlobalVariable.g().DEF_QRCODE_OUTPUT_HEIGHT;
		int StartX = BackgroundWidth / 2 - qrcodebmp.getWidth() / 2;
		int StartY = BackgroundHeight / 2 - qrcodebmp.getHeight() / 2;
		Bitmap Background = Bitmap.createBitmap(BackgroundWidth, BackgroundHeight , Bitmap.Config.ARGB_8888);

		Background.eraseColor(Color.WHITE);

		// The white background is drawn with an identity matrix onto a second bitmap of the same
		// size and config, and the QR code is drawn on top of that; the method returns this second
		// bitmap.
		Bitmap bmOverlay = Bitmap.createBitmap(Background.getWidth(), Background.getHeight(), Background.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(Background, new android.graphics.Matrix(), null);

		canvas.drawBitmap(qrcodebmp, StartX, StartY, null);

		return bmOverlay;
	}

	/**
	 * Renders every page of an open document to pdf_page<i>.TMP in imagefolder, with i counting
	 * from 1, and saves the count as "Preview Total Page". The document is closed before the
	 * method returns, so the caller must not use or close m_doc afterwards. The per-page render
	 * results are ignored, so a page that failed to write is still counted.
	 */
	public static int TIS_PDFtoImages(Context context, Document m_doc, String pdfFilePath, String imagefolder, int resolution) {
		final String TAG = "==TIS_PDFtoImages==";

		int pageCount = 0;

		Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "pdfFilePath = " + pdfFilePath, Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "imagefolder = " + imagefolder, Model_GlobalVariable.INFO);

		pageCount = m_doc.GetPageCount();

		Model_GlobalVariable.Write_Int_spEditor(context, "Preview Total Page", pageCount);

		Model_GlobalVariable.LOG(TAG, "Preview PDF Total Page = " + String.valueOf(pageCount), Model_GlobalVariable.INFO);
		for (int i = 1; i <= pageCount; i++) {
			String NewimagePath = imagefolder + "pdf_page" + Integer.toString(i) + ".TMP";
			TIS_PDF_Page_Render(context,m_doc,NewimagePath,i,resolution);
		}

		m_doc.Close();

		Model_GlobalVariable.LOG(TAG, "OUT " + String.valueOf(pageCount), Model_GlobalVariable.INFO);
		return  pageCount;
	}

	/**
	 * Decodes the image, rotates it by the given degrees with filtering, and overwrites the same
	 * path with a quality-100 JPEG. Write errors are logged and not reported to the caller.
	 */
	public static void TIS_Rotate_Image(Context context,String ImagePath,int rotate) {
		final String TAG = "==TIS_Rotate_Image==";
		Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "ImagePath = " + ImagePath, Model_GlobalVariable.INFO);
		Bitmap bmp = BitmapFactory.decodeFile(ImagePath);

		android.graphics.Matrix matrix = new android.graphics.Matrix();
		matrix.postRotate(rotate);
		// createBitmap with a matrix returns a new bitmap sized to the rotated bounds, so a
		// 90-degree turn swaps the sides: 3504 by 2480 becomes 2480 by 3504.
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

		try {
			FileOutputStream fOut = new FileOutputStream(ImagePath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		}

		bmp.recycle();

		Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);
	}

	/**
	 * Places an image file onto a white canvas of PageWidth by PageHeight pixels, shrinking the
	 * image when it is too large, and overwrites the file with the result. All margins are 0, so
	 * the usable size equals the page size and the offsets only centre the image. The case is
	 * chosen from a bounds-only decode, before the pixels are loaded.
	 */
	private static void TIS_PDF_Render_Page(String ImagePath,int PageWidth,int PageHeight) {
		final String TAG = "==TIS_PDF_Render_Page==";

		int PageMargin = 0;

		int pageSizeWidth = PageWidth;
		int pageSizeHeight = PageHeight;

		int bottomMargin =  PageMargin;
		int topMargin =  PageMargin;
		int rightMargin =  PageMargin;
		int leftMargin =  PageMargin;

		int usablePageWidthSize = pageSizeWidth;
		int usablePageHeightSize = pageSizeHeight;

		Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "ImagePath = " + ImagePath, Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "PageWidth = " + String.valueOf(PageWidth), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "PageHeight = " + String.valueOf(PageHeight), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "PageMargin = " + String.valueOf(PageMargin), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "pageSizeWidth = " + String.valueOf(pageSizeWidth), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "pageSizeHeight = " + String.valueOf(pageSizeHeight), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "usablePageWidthSize = " + String.valueOf(usablePageWidthSize), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "usablePageHeightSize = " + String.valueOf(usablePageHeightSize), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "leftMargin = " + String.valueOf(leftMargin), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "rightMargin = " + String.valueOf(rightMargin), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "topMargin = " + String.valueOf(topMargin), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "bottomMargin = " + String.valueOf(bottomMargin), Model_GlobalVariable.INFO);

		String NewOutputimage = ImagePath;
		Bitmap oldbmp = null;
		Bitmap newbmp = null;
		Bitmap resizeBmp = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the size. The second decode reuses the same options with
		// inJustDecodeBounds cleared; inSampleSize is never set, so the full image is loaded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(ImagePath, options);

		Model_GlobalVariable.LOG(TAG, "options.outWidth = " + String.valueOf(options.outWidth), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "options.outHeight = " + String.valueOf(options.outHeight), Model_GlobalVariable.INFO);

		int resizebmp_Case = 0;

		// If both sides are too large, a wider-than-tall image is fitted by width (case 1) and any
		// other image by height (case 2). If one side is too large, that side decides. If the
		// image fits, case 3 centres it unscaled; a 2480 by 3504 render on a 2480 by 3504 page is
		// case 3.
		if ((options.outWidth > usablePageWidthSize) && (options.outHeight > usablePageHeightSize)) {
			if (options.outWidth > options.outHeight) 
				resizebmp_Case = 1;
			else 
				resizebmp_Case = 2;
		}
		else
		{
			if (options.outWidth > usablePageWidthSize) {
				resizebmp_Case = 1;
			} else if (options.outHeight > usablePageHeightSize) {
				resizebmp_Case = 2;
			} else {
				resizebmp_Case = 3;
			}
		}

		options.inJustDecodeBounds = false;
		oldbmp = BitmapFactory.decodeFile(ImagePath,options);

		Model_GlobalVariable.LOG(TAG, "options.inSampleSize = " + String.valueOf(options.inSampleSize), Model_GlobalVariable.INFO);

		newbmp = Bitmap.createBitmap(pageSizeWidth, pageSizeHeight, Bitmap.Config.ARGB_8888);
		int imageWidth = oldbmp.getWidth();
		int imageHeight = oldbmp.getHeight();

		Model_GlobalVariable.LOG(TAG, "imageWidth = " + String.valueOf(imageWidth), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "imageHeight = " + String.valueOf(imageHeight), Model_GlobalVariable.INFO);

		Canvas canvas;
		android.graphics.Matrix matrix;
		switch(resizebmp_Case) {
		case 1:
			Model_GlobalVariable.LOG(TAG, "case 3", Model_GlobalVariable.INFO);
			// For a 2500 by 1000 image and a usable width of 2480: the reduction is 20, the kept
			// percentage is 100 - 2000 / 2500 = 99.2, and the new height is 992. Both scales come
			// out at 0.992, so the aspect ratio is kept. The image is drawn at x 0 and centred
			// vertically at half the page height minus 496.
			float reduceWidth = imageWidth - usablePageWidthSize;
			float reducePercent = 100 - ((100 * reduceWidth) / imageWidth);
			float reduceHeight = (reducePercent * (imageHeight)) / 100;

			float scaleWidth = (float) usablePageWidthSize / (float) imageWidth;
			float scaleHeight = reduceHeight / (float) imageHeight;

			canvas = new Canvas(newbmp);
			canvas.drawColor(Color.WHITE);

			matrix = new android.graphics.Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			resizeBmp = Bitmap.createBitmap(oldbmp, 0, 0, oldbmp.getWidth(), oldbmp.getHeight(), matrix, true);
			canvas.drawBitmap(resizeBmp, (pageSizeWidth / 2 - (usablePageWidthSize) / 2), (pageSizeHeight / 2 - reduceHeight / 2) - topMargin, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			resizeBmp.recycle();
			break;
		case 2:
			Model_GlobalVariable.LOG(TAG, "case 4", Model_GlobalVariable.INFO);

			// This mirrors case 1 for height. For a 1000 by 3600 image and a usable height of
			// 3504: the reduction is 96, the kept percentage is about 97.33, and the width scales
			// to about 973. The image fills the height and is centred horizontally.
			reduceHeight = imageHeight - usablePageHeightSize;
			reducePercent = 100 - ((100 * reduceHeight) / imageHeight);
			reduceWidth = (reducePercent * (imageWidth)) / 100;

			scaleWidth = reduceWidth / (float) imageWidth;
			scaleHeight = (float) usablePageHeightSize / (float) imageHeight;

			canvas = new Canvas(newbmp);
			canvas.drawColor(Color.WHITE);

			matrix = new android.graphics.Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			resizeBmp = Bitmap.createBitmap(oldbmp, 0, 0, oldbmp.getWidth(), oldbmp.getHeight(), matrix, true);
			canvas.drawBitmap(resizeBmp, (pageSizeWidth / 2 - reduceWidth / 2), (pageSizeHeight / 2 - usablePageHeightSize / 2), null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			resizeBmp.recycle();
			break;

		case 3:
			Model_GlobalVariable.LOG(TAG, "case 5", Model_GlobalVariable.INFO);

			// Centring uses integer division: a 2479-wide image on a 2480-wide page starts at 1240
			// - 1239 = 1, leaving one pixel on the left and none on the right.
			canvas = new Canvas(newbmp);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(oldbmp, (pageSizeWidth / 2 - imageWidth / 2), (pageSizeHeight / 2 - imageHeight / 2), null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			break;

		default:
			Model_GlobalVariable.LOG(TAG, "default", Model_GlobalVariable.INFO);

			canvas = new Canvas(newbmp);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(oldbmp,leftMargin, topMargin, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			break;
		}

		// The result is compressed into memory first and then written over the input path, so the
		// input file is replaced only after all drawing is done. Write errors are logged and not
		// reported to the caller.
		newbmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		try {
			byte[] byteArray = stream.toByteArray();
			FileOutputStream fileOutputStream = new FileOutputStream(NewOutputimage);
			fileOutputStream.write(byteArray);
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		}

		// Both bitmaps are recycled here; resizeBmp was already recycled inside its case.
		oldbmp.recycle();
		newbmp.recycle();

		Model_GlobalVariable.LOG(TAG, "New Image File Paths " + NewOutputimage, Model_GlobalVariable.INFO);

		Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);
	}

	/**
	 * Builds the print data for a PDF job. The page range is 1-based and inclusive, and resolution
	 * drives both the rendering and the TIFF resolution fields. Returns true only when the working
	 * copy was made and opened and then either the page trimming and save, or the rendering of
	 * every page in the range, succeeded.
	 */
	public static boolean TIS_Make_PDF_Print_File(Context context, String pdfFilePath, String imagefolder, int resolution,int PageRangeStart,int PageRangeEnd) {
		final String TAG = "==TIS_Make_PDF_Print_File==";

		int currentpage = 0;
		boolean do_flg = false;
		boolean PDF_Cap_flg = Model_GlobalVariable.Read_Bool_spEditor(context,"Print Device Pdf", false);

		int PageRangeMode = Model_GlobalVariable.Read_Int_spEditor(context, "mode", Model_GlobalVariable.g().TOTAL);
		boolean SaveAsFlg = false;

		Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "pdfFilePath = "+pdfFilePath, Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "imagefolder = "+imagefolder, Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "PDF_Cap_flg = "+String.valueOf(PDF_Cap_flg), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "PageRangeMode = "+String.valueOf(PageRangeMode), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "PageRangeStart = "+String.valueOf(PageRangeStart), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "PageRangeEnd = "+String.valueOf(PageRangeEnd), Model_GlobalVariable.INFO);

		Document doc = null;
		Document tmp_doc;

		if (pdfFilePath != null){
			Global.Init(context);

			String OriginalPDF = Model_GlobalVariable.Read_String_spEditor(context, "OriginalPDF",null);
			Model_GlobalVariable.LOG(TAG, "Original PDF = "+OriginalPDF, Model_GlobalVariable.INFO);

			// Copy the (possibly encrypted) original into an unprotected working file.
			tmp_doc = new Document();
			// The original named by "OriginalPDF" is opened with the saved password and only read;
			// pdfFilePath is where the copy goes.
			int ret = TIS_Open_PDF(tmp_doc, OriginalPDF, Model_GlobalVariable.Read_String_spEditor(context, "PDF PW", ""));
			if (ret == 0) {
				File PDF_tmp = new File(pdfFilePath);
				if (PDF_tmp.exists()) {
					// Deleting first means SaveAs must create a new file for SaveAsFlg to mean
					// there is a fresh copy.
					PDF_tmp.delete();
				}
				SaveAsFlg = tmp_doc.SaveAs(pdfFilePath,true);
				Model_GlobalVariable.LOG(TAG, "SaveAsFlg = "+String.valueOf(SaveAsFlg), Model_GlobalVariable.INFO);
			}
			tmp_doc.Close();

			doc = new Document();
			// Without a fresh working copy, an older file at the path is not used.
			if (SaveAsFlg && TIS_Open_PDF(doc, pdfFilePath, null) == 0) {
				do_flg = true;
			} else {
				doc.Close();
			}
		} else {
			Model_GlobalVariable.LOG(TAG, "PDF File Path null.", Model_GlobalVariable.ERROR);
		}

		if (do_flg && SaveAsFlg) {
			int i = 0;

			// In bypass mode the PDF itself becomes the print data and no TIFF is made. Only RANGE
			// mode trims pages; in any other mode, the whole copy is kept and true is returned
			// with no rendering.
			if (Model_GlobalVariable.Read_Int_spEditor(context, "Bypass PDF", Model_GlobalVariable.g().BYPASS_PDF_OFF) == Model_GlobalVariable.g().BYPASS_PDF_ON) {

				boolean  RemovePageResult;
				boolean  SaveResult;

				Model_GlobalVariable.LOG(TAG, "PageRangeStart = "+String.valueOf(PageRangeStart), Model_GlobalVariable.INFO);
				Model_GlobalVariable.LOG(TAG, "PageRangeEnd = "+String.valueOf(PageRangeEnd), Model_GlobalVariable.INFO);
				Model_GlobalVariable.LOG(TAG, "Total Page = "+String.valueOf(doc.GetPageCount()), Model_GlobalVariable.INFO);
				if (PageRangeMode == Model_GlobalVariable.g().RANGE) {
					int removedCount = 0;
					int PageCount = doc.GetPageCount();
					for (int page = 1; page <= PageCount; page++) {
						// For 5 pages and a range of 2 to 3: page 1 is removed at index 0, page 4
						// at index 2 and page 5 at index 2, leaving pages 2 and 3 at indices 0 and
						// 1. A failed removal clears do_flg, but the loop goes on and still counts
						// it, and the save below is skipped.
						if ( (page < PageRangeStart) || (page > PageRangeEnd) ) {
							// After removedCount removals, original page p sits at index p - 1 - removedCount.
							int RemovePage = page - 1 - removedCount;
							RemovePageResult = doc.RemovePage(RemovePage);
							Model_GlobalVariable.LOG(TAG, "Remove ("+(String.valueOf(RemovePage))+")", Model_GlobalVariable.INFO);
							if (RemovePageResult) {
								Model_GlobalVariable.LOG(TAG, "Remove Page ("+(String.valueOf(page)) + ") result = true", Model_GlobalVariable.INFO);
							} else {
								Model_GlobalVariable.LOG(TAG, "Remove Page ("+(String.valueOf(page)) + ") result = false", Model_GlobalVariable.ERROR);
								do_flg = false;
							}
							removedCount++;
						}
					}

					if (do_flg) {
						// Save writes the trimmed working copy back to pdfFilePath.
						SaveResult = doc.Save();
						if (SaveResult) {
							Model_GlobalVariable.LOG(TAG, "Save Result = true", Model_GlobalVariable.INFO);
						} else {
							Model_GlobalVariable.LOG(TAG, "Save Result = false", Model_GlobalVariable.ERROR);
							do_flg = false;
						}
					}
				}

			} else {
				// Output files are numbered from 1 by currentpage, not by source page: a range of
				// 3 to 4 gives pdf_print_page1.TMP from page 3 and pdf_print_page2.TMP from page
				// 4. The loop bound reads the page count again on each pass.
				for (i = 1; i <= doc.GetPageCount(); i++) {
					if (i >= PageRangeStart && i <= PageRangeEnd) {
						currentpage++;
						String NewimagePath = imagefolder + "pdf_print_page" + Integer.toString(currentpage) + ".TMP";
						Model_GlobalVariable.LOG(TAG, "NewimagePath = "+NewimagePath, Model_GlobalVariable.INFO);
						// Every page is rendered, and one failed page fails the whole file.
						do_flg &= TIS_PDF_Page_Render(context, doc, NewimagePath, i, resolution);
					}
				}
				// Make_Tiff_File gets the number of pages rendered, even if one of them failed,
				// and its own success is not checked. It reads the page files from the "debug"
				// folder, so imagefolder must be that folder for the files to be found.
				Make_Tiff_File(context,currentpage,resolution);
			}
			// The document is closed here on the success path, or in the else branch above when
			// the copy did not open.
			doc.Close();
		}

		Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);

		return do_flg;
	}

	/**
	 * Renders one page, numbered from 1, to a quality-100 JPEG at resolution dpi, and returns
	 * false only if writing that JPEG fails. Below the preview resolution threshold, that is at
	 * any other resolution, the file is then converted to gray, fitted onto a paper size from
	 * PaperSizeList and turned upright.
	 */
	private static boolean TIS_PDF_Page_Render (Context context, Document doc, String OutputPath, int Pageno,int resolution) {
		final String TAG = "==TIS_PDF_Page_Render==";

		int PaperIndex = 0;
		int Width = 0;
		int Height = 0;
		int final_Width = 0;
		int final_Height = 0;
		Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);

		boolean result = true;
		Page pdfpage = doc.GetPage(Pageno - 1);

		pdfpage.FlatAnnots();

		Model_GlobalVariable.LOG(TAG, "pdfpage.GetRotate() = "+String.valueOf(pdfpage.GetRotate()), Model_GlobalVariable.INFO);

		float w = doc.GetPageWidth(Pageno-1);
		float h = doc.GetPageHeight(Pageno-1);

		// In every branch the shorter side is passed to the lookup first, and Width takes the
		// paper side that matches w's role: short when w is the shorter side, long when w is the
		// longer. The rotation test changes the result only when (int)w equals (int)h.
		if ( (pdfpage.GetRotate() == 90) || (pdfpage.GetRotate() == -90) ||
				(pdfpage.GetRotate() == 270) || (pdfpage.GetRotate() == -270) ) {
			if ((int)h > (int)w) {
				PaperIndex = PDF_Search_PaperSize((int)w,(int)h);
				Width = PaperSizeList.get(PaperIndex).PaperSizeWidth;
				Height = PaperSizeList.get(PaperIndex).PaperSizeHeight;
			} else {
				PaperIndex = PDF_Search_PaperSize((int)h,(int)w);
				Width = PaperSizeList.get(PaperIndex).PaperSizeHeight;
				Height = PaperSizeList.get(PaperIndex).PaperSizeWidth;
			}
		} else {
			if ((int)w > (int)h) {
				// A landscape page of 842 by 595 points searches with (595, 842), matches entry 5,
				// and gets Width 297 and Height 210, so the paper keeps the page's landscape
				// shape.
				PaperIndex = PDF_Search_PaperSize((int)h,(int)w);
				Width = PaperSizeList.get(PaperIndex).PaperSizeHeight;
				Height = PaperSizeList.get(PaperIndex).PaperSizeWidth;
			} else {
				PaperIndex = PDF_Search_PaperSize((int)w,(int)h);
				Width = PaperSizeList.get(PaperIndex).PaperSizeWidth;
				Height = PaperSizeList.get(PaperIndex).PaperSizeHeight;
			}
		}

		Model_GlobalVariable.LOG(TAG, "Paper Index = "+String.valueOf(PaperIndex), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "Paper Width = "+String.valueOf(Width), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "Paper Height = "+String.valueOf(Height), Model_GlobalVariable.INFO);

		// Paper size in mm to pixels, rounded to a multiple of 8.
		final_Width = (int) (Width / 25.4 * resolution);

		// At 300 dpi, 210 gives 2480.31, truncated to 2480, remainder 0, so it stays 2480; 297
		// gives 3507, remainder 3, so it rounds down to 3504. Only remainders of 6 and 7 round up.
		if ((final_Width % 8) > 5) {
			final_Width = ((final_Width/8) + 1) * 8;
		} else {
			final_Width = (final_Width/8) * 8;
		}

		final_Height = (int) (Height / 25.4 * resolution);

		if ((final_Height % 8) > 5) {
			final_Height = ((final_Height/8) + 1) * 8;
		} else {
			final_Height = (final_Height/8) * 8;
		}

		// Only the width is capped, and after rounding, so a capped width of 7015 is not a
		// multiple of 8; the height has no cap.
		if (final_Width > 7015) {
			final_Width = 7015;
		}

		Model_GlobalVariable.LOG(TAG, "final_Width = "+String.valueOf(final_Width), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "final_Height = "+String.valueOf(final_Height), Model_GlobalVariable.INFO);

		// PDF page sizes are in points, 72 per inch; at 300 dpi, 595 points give 2479.17,
		// truncated to 2479, remainder 7, so it rounds up to 2480.
		int useWidth = (int) (w / 72f * resolution);

		if ((useWidth % 8) > 5) {
			useWidth = ((useWidth/8) + 1) * 8;
		} else {
			useWidth = (useWidth/8) * 8;
		}

		int useHeight = (int) (h / 72f * resolution);

		if ((useHeight % 8) > 5) {
			useHeight = ((useHeight/8) + 1) * 8;
		} else {
			useHeight = (useHeight/8) * 8;
		}

		if (useWidth > 7015) {
			useWidth = 7015;
		}

		Model_GlobalVariable.LOG(TAG, "w = "+String.valueOf(w), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "h = "+String.valueOf(h), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "useWidth = "+String.valueOf(useWidth), Model_GlobalVariable.INFO);
		Model_GlobalVariable.LOG(TAG, "useHeight = "+String.valueOf(useHeight), Model_GlobalVariable.INFO);

		Bitmap PageBitmap = Bitmap.createBitmap(useWidth, useHeight, Bitmap.Config.ARGB_8888);
		PageBitmap.eraseColor(Color.parseColor("#FFFFFF"));

		// The smaller of the two ratios is used for both axes, so the whole page fits inside the
		// bitmap even though rounding made the two sides scale slightly differently.
		float ratiox = useWidth / w;
		float ratioy = useHeight / h;

		if (ratiox > ratioy) ratiox = ratioy;

		// The x offset centres the leftover width; the y offset is the lower edge of the centred
		// page, which goes with the negated y scale.
		Matrix mat = new Matrix(ratiox, -ratiox, (useWidth - w * ratiox) / 2, (useHeight + h * ratiox) / 2);

		pdfpage.RenderPrepare((Bitmap)null);

		pdfpage.RenderToBmp(PageBitmap, mat);
		mat.Destroy();

		// The grayscale conversion happens in place on PageBitmap, and only for print renders.
		if (resolution != Model_GlobalVariable.g().DEF_PDF_PREVIEW_RESOLUTION) {
			PageBitmap = toGrayscale(PageBitmap);
		}

		try
		{
			FileOutputStream fOut = new FileOutputStream(OutputPath);
			PageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		}
		catch (FileNotFoundException e) 
		{
			result = false;
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		}
		catch (IOException e)
		{
			result = false;
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		}

		// The bitmap is recycled before the file is read back, so the later steps work only from
		// the file on disk.
		PageBitmap.recycle();

		if (resolution != Model_GlobalVariable.g().DEF_PDF_PREVIEW_RESOLUTION) {
			TIS_PDF_Render_Page(OutputPath, final_Width, final_Height);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(OutputPath, options);

			Model_GlobalVariable.LOG(TAG, "JPEG Width = "+String.valueOf(options.outWidth), Model_GlobalVariable.INFO);
			Model_GlobalVariable.LOG(TAG, "JPEG Height = "+String.valueOf(options.outHeight), Model_GlobalVariable.INFO);

			// A landscape A-size page at 300 dpi is fitted onto a 3504 by 2480 canvas, so it is
			// wider than tall and is turned to 2480 by 3504; print files therefore always come out
			// portrait or square.
			if (options.outWidth > options.outHeight) {
				TIS_Rotate_Image(context, OutputPath, 90);
			}
		}

		pdfpage.Close();

		Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);

		return result;
	}

	/**
	 * Adds degree to a page's current rotation and saves the PDF in place. The page number is
	 * 1-based, and the file is opened with no password, so this works only on files that need
	 * none. The sum is passed on without wrapping, so 270 plus 180 sends 450. Returns false for a
	 * null path, a failed open, a rejected rotation or a failed save.
	 */
	public static boolean TIS_PDF_Rotate(final Context context,final String PDFPath,int Pageno,int degree){
		final String TAG = "==TIS_PDF_Rotate==";

		Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);

		boolean result = false;
		Document doc = null;
		int ret;


		if (PDFPath != null) {
			Global.Init(context);
			doc = new Document();
			ret = TIS_Open_PDF(doc, PDFPath, null);
			if (ret == 0) {
				result = true;	
			} else {
				Model_GlobalVariable.LOG(TAG, "TIS_Open_PDF ERROR", Model_GlobalVariable.ERROR);
				doc.Close();
			}
		} else {
			Model_GlobalVariable.LOG(TAG, "PDF File Path null.", Model_GlobalVariable.ERROR);
		}

		if (result) {

			Page page = doc.GetPage(Pageno-1);
			int Original_degree = page.GetRotate();

			Model_GlobalVariable.LOG(TAG, "Original_degree: " + String.valueOf(Original_degree), Model_GlobalVariable.INFO);
			Model_GlobalVariable.LOG(TAG, "degree: " + String.valueOf(degree), Model_GlobalVariable.INFO);
			Model_GlobalVariable.LOG(TAG, "Rotate: " + String.valueOf(Original_degree + degree), Model_GlobalVariable.INFO);

			result = doc.SetPageRotate(Pageno-1, Original_degree + degree);
			if (result) {
				result = doc.Save();
				if (!result) {
					Model_GlobalVariable.LOG(TAG, "doc.Save ERROR", Model_GlobalVariable.ERROR);
				}

			} else {
				Model_GlobalVariable.LOG(TAG, "SetPageRotate ERROR", Model_GlobalVariable.ERROR);
			}
			// The page is closed before its document.
			page.Close();
			doc.Close();
		}

		Model_GlobalVariable.LOG(TAG, "result = " + String.valueOf(result), Model_GlobalVariable.INFO);

		Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);

		return result;
	}

	// Packs the rendered JPEG pages into one multi-page JPEG-compressed TIFF at the "pickedFile" path.
	private static void Make_Tiff_File(Context context, int total_page, int res) {
		// Each page is written as its entry block, a 4-byte next-block offset, three 8-byte value
		// blocks and then the JPEG bytes. len counts every byte written so far, and the computed
		// offsets are derived from it, so any change to what is written must update len by the
		// same amount. Multi-byte numbers are written low byte first by masking and shifting. Any
		// old output file is deleted first, and each page file is deleted once it has been copied
		// in.
		final String TAG = "==Make_Tiff_File==";
		// These tables are written unchanged. Only the width, length, strip offset, strip byte
		// count, page number, JPEG start and next-block offset are computed for each page.
		byte [] TIF_HEADER_BYTEORDER = {0x49, 0x49};
		byte [] TIF_HEADER_IDENTIFIER = {0x2A, 0x00};
		byte [] TIF_HEADER_IFDOFFSET = {0x08, 0x00, 0x00, 0x00};

		byte [] TIF_IFD_ENTRIESNO_JPEG = {0x13, 0x00};
		byte [] TIF_TAG_NEWSUBFILETYPE = {(byte) 0xFE, 0x00, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_IMAGEWIDTH = {0x00, 0x01, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_IMAGELENGTH = {0x01, 0x01, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_BITPERSAMPLE = {0x02, 0x01, 0x03, 0x00, 0x03, 0x00, 0x00, 0x00, 0x02, 0x01, 0x00, 0x00};
		byte [] TIF_TAG_BITPERSAMPLE_VALUE = {0x08, 0x00, 0x08, 0x00, 0x08, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_COMPRESSION = {0x03, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x07, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_PHOTOMETRIC = {0x06, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_FILLORDER = {0x0A, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_STRIPOFFSETS = {0x11, 0x01, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_ORIENTATION = {0x12, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_SAMPLEPERPIXEL = {0x15, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_ROWPERSTRIP = {0x16, 0x01, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_STRIPBYTECNT = {0x17, 0x01, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_XRESOLUTION = {0x1A, 0x01, 0x05, 0x00, 0x01, 0x00, 0x00, 0x00, (byte) 0xF2, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_YRESOLUTION = {0x1B, 0x01, 0x05, 0x00, 0x01, 0x00, 0x00, 0x00, (byte) 0xFA, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESOLUTION_VALUE_204 = {(byte) 0xCC, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESOLUTION_VALUE_98 = {0x62, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESOLUTION_VALUE_196 = {(byte) 0xC4, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESOLUTION_VALUE_408 = {(byte) 0x98, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESOLUTION_VALUE_391 = {(byte) 0x87, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESOLUTION_VALUE_150 = {(byte) 0x96, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESOLUTION_VALUE_200 = {(byte) 0xC8, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESOLUTION_VALUE_300 = {(byte) 0x2C, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESOLUTION_VALUE_400 = {(byte) 0x90, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESOLUTION_VALUE_600 = {(byte) 0x58, 0x02, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_RESUNIT = {0x28, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_PAGENUMBER = {0x29, 0x01, 0x03, 0x00, 0x02, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_JPEGPROC = {0x00, 0x02, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_JPEGINTCHGFORMAT = {0x01, 0x02, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00};
		byte [] TIF_TAG_JPEGINTCHGFORLEN = {0x02, 0x02, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00, 0x6F, 0x02, 0x00, 0x00};

		String folder, output, input;

		Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);

		folder = Model_GlobalVariable.getFolderPath("debug", context);
		// The TIFF replaces whatever file the saved "pickedFile" path names.
		output = Model_GlobalVariable.Read_String_spEditor(context, "pickedFile", null);
		int len = 0;

		Model_GlobalVariable.LOG(TAG, "JPEG Totle Page = " + String.valueOf(total_page), Model_GlobalVariable.INFO);

		Model_GlobalVariable.LOG(TAG, "TIFF output = " + output, Model_GlobalVariable.INFO);

		File TIFF_tmp = new File(output);
		if (TIFF_tmp.exists()) {
			TIFF_tmp.delete();
		}

		try {
			File TIFF_file = new File(output);
			FileOutputStream outputPrn = new FileOutputStream(TIFF_file);

			outputPrn.write(TIF_HEADER_BYTEORDER);
			len += 2;
			outputPrn.write(TIF_HEADER_IDENTIFIER);											
			len += 2;
			outputPrn.write(TIF_HEADER_IFDOFFSET);											
			// After the header, len is 8; the first page's entries start there, right behind the
			// header.
			len += 4;
			for (int page_no = 0; page_no < total_page; page_no++) 
			{			
				// The page files are read as pdf_print_page1.TMP up to total_page from the debug
				// folder, matching the numbering TIS_Make_PDF_Print_File uses.
				input = folder + "pdf_print_page" + Integer.toString(page_no + 1) + ".TMP";
				File input_jpeg_file = new File(input);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// A bounds-only decode gives the width and height without loading pixels.
				BitmapFactory.decodeFile(input, options);

				Model_GlobalVariable.LOG(TAG, "JPEG Width = "+String.valueOf(options.outWidth), Model_GlobalVariable.INFO);
				Model_GlobalVariable.LOG(TAG, "JPEG Height = "+String.valueOf(options.outHeight), Model_GlobalVariable.INFO);
				Model_GlobalVariable.LOG(TAG, "JPEG File Size = "+String.valueOf(input_jpeg_file.length()), Model_GlobalVariable.INFO);

				outputPrn.write(TIF_IFD_ENTRIESNO_JPEG);										
				len += 2;

				outputPrn.write(TIF_TAG_NEWSUBFILETYPE);
				len += 12;

				outputPrn.write(TIF_TAG_IMAGEWIDTH);
				byte [] JPEG_Width = new byte[4];
				// A width of 2480, which is 0x9B0, is written as the bytes B0 09 00 00.
				JPEG_Width[0] = (byte) ( options.outWidth & 0xff );
				JPEG_Width[1] = (byte) ( options.outWidth >> 8 );
				JPEG_Width[2] = (byte) ( options.outWidth >> 16 );
				JPEG_Width[3] = (byte) ( options.outWidth >> 24 );
				outputPrn.write(JPEG_Width);
				len += 12;

				outputPrn.write(TIF_TAG_IMAGELENGTH);											
				byte [] JPEG_Length = new byte[4];
				JPEG_Length[0] = (byte) ( options.outHeight & 0xff );
				JPEG_Length[1] = (byte) ( options.outHeight >> 8 );
				JPEG_Length[2] = (byte) ( options.outHeight >> 16 );
				JPEG_Length[3] = (byte) ( options.outHeight >> 24 );
				outputPrn.write(JPEG_Length);
				len += 12;

				outputPrn.write(TIF_TAG_BITPERSAMPLE);
				len += 12;

				outputPrn.write(TIF_TAG_COMPRESSION);
				len += 12;

				outputPrn.write(TIF_TAG_PHOTOMETRIC);
				len += 12;

				outputPrn.write(TIF_TAG_FILLORDER);
				len += 12;

				outputPrn.write(TIF_TAG_STRIPOFFSETS);
				// At this point len does not yet include this entry. What is still to come before
				// the JPEG bytes is twelve 12-byte entries (144), the 4-byte next offset and three
				// 8-byte blocks (24), so 144 + 4 + 24 = 172 = 160 + 12, which points at the first
				// JPEG byte.
				int offset_len = len + 160 + 12;
				byte [] JPEG_Offset = new byte[4];
				JPEG_Offset[0] = (byte) ( offset_len & 0xff );
				JPEG_Offset[1] = (byte) ( offset_len >> 8 );
				JPEG_Offset[2] = (byte) ( offset_len >> 16 );
				JPEG_Offset[3] = (byte) ( offset_len >> 24 );
				outputPrn.write(JPEG_Offset);
				len += 12;

				outputPrn.write(TIF_TAG_ORIENTATION);
				len += 12;

				outputPrn.write(TIF_TAG_SAMPLEPERPIXEL);
				len += 12;

				outputPrn.write(TIF_TAG_ROWPERSTRIP);
				// The rows-per-strip value reuses the image height bytes, so each page is a single
				// strip.
				outputPrn.write(JPEG_Length);
				len += 12;

				outputPrn.write(TIF_TAG_STRIPBYTECNT);
				byte [] JPEG_FileSize = new byte[4];
				// The file length is a long; the shifts keep its low 32 bits, which covers any
				// page file under 4 GiB.
				JPEG_FileSize[0] = (byte) ( input_jpeg_file.length() & 0xff );
				JPEG_FileSize[1] = (byte) ( input_jpeg_file.length() >> 8 );
				JPEG_FileSize[2] = (byte) ( input_jpeg_file.length() >> 16 );
				JPEG_FileSize[3] = (byte) ( input_jpeg_file.length() >> 24 );
				outputPrn.write(JPEG_FileSize);
				len += 12;

				outputPrn.write(TIF_TAG_XRESOLUTION);			
				len += 12;
				outputPrn.write(TIF_TAG_YRESOLUTION);			
				len += 12;
				outputPrn.write(TIF_TAG_RESUNIT);			
				len += 12;

				// The page number is written 0-based, followed by the total, so the second of
				// three pages writes 1 and then 3.
				outputPrn.write(TIF_TAG_PAGENUMBER);
				byte [] JPEG_Page = new byte[2];
				JPEG_Page[0] = (byte) ( page_no & 0xff );
				JPEG_Page[1] = (byte) ( page_no >> 8 );
				outputPrn.write(JPEG_Page);
				byte [] JPEG_Total_Page = new byte[2];
				JPEG_Total_Page[0] = (byte) ( total_page & 0xff );
				JPEG_Total_Page[1] = (byte) ( total_page >> 8 );
				outputPrn.write(JPEG_Total_Page);
				len += 12;

				outputPrn.write(TIF_TAG_JPEGPROC);
				len += 12;

				outputPrn.write(TIF_TAG_JPEGINTCHGFORMAT);
				// Still to come here are this entry (12), the next entry (12), the next offset (4)
				// and the three blocks (24), so 12 + 40 = 52 also points at the first JPEG byte,
				// the same place as the strip offset.
				int jpeg_start_len = len + 12 + 40 ;
				byte [] JPEG_START_ADDR = new byte[4];
				JPEG_START_ADDR[0] = (byte) ( jpeg_start_len & 0xff );
				JPEG_START_ADDR[1] = (byte) ( jpeg_start_len >> 8 );
				JPEG_START_ADDR[2] = (byte) ( jpeg_start_len >> 16 );
				JPEG_START_ADDR[3] = (byte) ( jpeg_start_len >> 24 );
				outputPrn.write(JPEG_START_ADDR);
				len += 12;

				outputPrn.write(TIF_TAG_JPEGINTCHGFORLEN);
				len += 12;

				// After the entries, 4 + 24 = 28 bytes come before the JPEG, so len + 28 + JPEG
				// length is where the next page's block starts; the last page writes 0 to end the
				// chain.
				if ( (page_no + 1) != total_page ) {
					offset_len = len + 28;
					offset_len  += (int) input_jpeg_file.length();
				} else {
					offset_len = 0;
				}

				byte [] Next_IFD_Offset = new byte[4];
				Next_IFD_Offset[0] = (byte) (offset_len & 0xff );
				Next_IFD_Offset[1] = (byte) ( offset_len >> 8 );
				Next_IFD_Offset[2] = (byte) ( offset_len >> 16 );
				Next_IFD_Offset[3] = (byte) ( offset_len >> 24 );

				outputPrn.write(Next_IFD_Offset);
				len += 4;
				// Only DPI_200 and DPI_300 are matched; any other res, including values outside
				// the known set, gets the 400 block. The same block is written twice, once for
				// each resolution entry.
				if (res == Model_GlobalVariable.g().DPI_200) {
					outputPrn.write(TIF_TAG_RESOLUTION_VALUE_200);
				} else if (res == Model_GlobalVariable.g().DPI_300) {
					outputPrn.write(TIF_TAG_RESOLUTION_VALUE_300);
				} else {
					outputPrn.write(TIF_TAG_RESOLUTION_VALUE_400);
				}
				len += 8;

				if (res == Model_GlobalVariable.g().DPI_200) {
					outputPrn.write(TIF_TAG_RESOLUTION_VALUE_200);
				} else if (res == Model_GlobalVariable.g().DPI_300) {
					outputPrn.write(TIF_TAG_RESOLUTION_VALUE_300);
				} else {
					outputPrn.write(TIF_TAG_RESOLUTION_VALUE_400);
				}
				len += 8;

				// These three blocks total 24 bytes, which is part of the 28, 52 and 172 sums
				// above, so changing their size or number changes those constants too.
				outputPrn.write(TIF_TAG_BITPERSAMPLE_VALUE);
				len += 8;

				// len grows by the full file length, on the assumption that WriteDoc copied all of
				// it.
				WriteDoc(input_jpeg_file, outputPrn);
				len += (int) input_jpeg_file.length();			

				if (input_jpeg_file.exists()) {
					input_jpeg_file.delete();
				}
			}
			outputPrn.flush();
			outputPrn.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e1.toString(), Model_GlobalVariable.ERROR);
		}

		Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);
	}

	/**
	 * Copies the file into the open stream in 4 KiB reads. An IOException is logged and not
	 * rethrown, so Make_Tiff_File carries on with its byte count as if the copy had finished.
	 */
	@SuppressLint("LongLogTag")
	private static void WriteDoc(File f, FileOutputStream wout) {
		final String TAG = "==ParserFile==";
		InputStream in;
		try {
			in = new FileInputStream(f);
			byte[] b = new byte[1024*4];
			int n;
			while ((n = in.read(b)) != -1) 
			{
				wout.write(b, 0, n);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		}

	}

	/**
	 * Opens the document and logs the library's result code. Only -3 is changed, to -1; the
	 * callers test only for 0 and -1, so -10, -2 and unknown codes count as plain failures.
	 */
	private static int TIS_Open_PDF(Document doc,String PDFPath,String Password) {
		final String TAG = "==TIS_Open_PDF==";
		int ret = doc.Open(PDFPath,Password);

		switch (ret) {
		case -10:
			Model_GlobalVariable.LOG(TAG, "access denied or invalid file path.", Model_GlobalVariable.ERROR);
			break;
		case -3:
			Model_GlobalVariable.LOG(TAG, "damaged or invalid format.", Model_GlobalVariable.ERROR);
			// Reported to callers the same way as a missing password.
			ret = -1;
			break;
		case -2:
			Model_GlobalVariable.LOG(TAG, "unknown encryption.", Model_GlobalVariable.ERROR);
			break;
		case -1:
			Model_GlobalVariable.LOG(TAG, "need input password.", Model_GlobalVariable.ERROR);
			break;
		case 0:
			Model_GlobalVariable.LOG(TAG, "succeeded, and continue.", Model_GlobalVariable.INFO);
			break;
		default:
			Model_GlobalVariable.LOG(TAG, "unknown error.", Model_GlobalVariable.ERROR);
			break;
		}

		return ret;
	}

	/**
	 * Opens the file with its own Document and returns false if the open fails; the document is
	 * closed on every path. A permission of 12 gives "1100", whose third digit from the right is
	 * 1, so the result is true; 8 gives "1000", so it is false. A negative permission gives 32
	 * binary digits, and the same test still reads that bit.
	 */
	public static boolean Check_PDF_Print_Flg(Context context,String PDFPath,String Password) {
		final String TAG = "==Check_PDF_Print_Flg==";

		boolean result = false;
		Global.Init(context);
		Document doc = new Document();

		Model_GlobalVariable.LOG(TAG, "PDF Path = "+PDFPath, Model_GlobalVariable.INFO);

		if (doc.Open(PDFPath,Password) == 0) {
			int Permission = doc.GetPermission();
			Model_GlobalVariable.LOG(TAG, "GetPermission = "+Integer.toBinaryString(Permission), Model_GlobalVariable.INFO);

			char[] permissionBits = Integer.toBinaryString(Permission).toCharArray();

			// The third bit from the right is the print permission.
			// A value of fewer than three binary digits has the bit clear.
			if (permissionBits.length >= 3 && permissionBits[permissionBits.length - 3] == '1') {
				Model_GlobalVariable.LOG(TAG, "Can print the PDF", Model_GlobalVariable.INFO);
				result = true;
			} else {
				Model_GlobalVariable.LOG(TAG, "Can not print the PDF", Model_GlobalVariable.ERROR);
			}
		}
		doc.Close();

		return result;
	}

	/**
	 * Rewrites an image file as pure black and white, keeping each pixel's alpha. A pixel of 120,
	 * 90, 60 averages 90 and becomes black; a pixel of 200, 150, 100 averages 150 and becomes
	 * white. The result overwrites the same path as a quality-100 JPEG.
	 */
	public static void ConvertToBW(String ImagePath) {             
		final String TAG = "==ConvertToBW==";           
		Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);               
		Model_GlobalVariable.LOG(TAG, "ImagePath = " + ImagePath, Model_GlobalVariable.INFO);                 

		Bitmap bmp = BitmapFactory.decodeFile(ImagePath);                 
		int width = bmp.getWidth();                
		int height = bmp.getHeight();                

		int []pixels = new int[width * height]; 

		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int pixel = pixels[width * i + j];
				int alpha = (pixel & 0xFF000000) >> 24;
				int red = (pixel & 0x00FF0000) >> 16;
				int green = (pixel & 0x0000FF00) >> 8;
				int blue = (pixel & 0x000000FF);


				int avg = (red + green + blue) / 3;

				avg = getTwoValue(avg);

				pixels[width * i + j] = ((alpha << 24) | (avg << 16) | (avg << 8) | avg);
			}
		}                
		Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);              
		newBmp.setPixels(pixels, 0, width, 0, 0, width, height);        
		// extractThumbnail is asked for the bitmap's own width and height, so the output keeps the
		// same dimensions.
		Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(newBmp, width, height);                
		ByteArrayOutputStream stream = new ByteArrayOutputStream();                
		resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);                
		byte[] byteArray = stream.toByteArray();                 
		FileOutputStream fileOutputStream = null;                
		try {                       
			fileOutputStream = new FileOutputStream(ImagePath);               
		} catch (FileNotFoundException e) {   
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		}              
		try {                     
			fileOutputStream.write(byteArray);              
		} catch (IOException e) {                                  
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		}               
		try {             
			fileOutputStream.close();              
		} catch (IOException e) {                
			e.printStackTrace();
			Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
		}           

		Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);       
	}   

	/**
	 * Threshold for ConvertToBW: values above 100 become 255, and all others, including 100
	 * itself, become 0; 101 already maps to 255.
	 */
	public static int getTwoValue(int value) {            
		if (value > 100)            
			return 255;
		return 0;
	}  

	/**
	 * Returns a new bitmap with the same size and config, where each pixel holds the weighted sum
	 * of its colour channels; 200, 100, 50 gives 59.78 + 58.7 + 5.7 = 124.18, truncated to 124.
	 * Alpha is kept.
	 */
	private static Bitmap ConvertToGray(Bitmap src) {             
		final String TAG = "==ConvertToGray==";
		Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);         

		int width = src.getWidth();                
		int height = src.getHeight();               
		Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());                
		int A, R, G, B;               
		int pixel;  

		for (int x = 0; x < width; ++x) {       
			for (int y = 0; y < height; ++y) {                            
				pixel = src.getPixel(x, y);            
				A = Color.alpha(pixel);                      
				R = Color.red(pixel);                     
				G = Color.green(pixel);                        
				B = Color.blue(pixel);                        
				int gray = (int) (0.2989 * R + 0.5870 * G + 0.1140 * B);                        
				bmOut.setPixel(x, y, Color.argb(A, gray, gray, gray));                 
			}    
		}             

		Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);        

		return bmOut;          
	} 

	/**
	 * Draws the bitmap over itself through a zero-saturation colour filter and returns the same
	 * object, so the caller's bitmap loses its colours and no copy is made. A Canvas needs a
	 * mutable bitmap, which the bitmap that TIS_PDF_Page_Render creates with createBitmap(width,
	 * height, config) is.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal){       
		final String TAG = "==toGrayscale==";
		Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);   

		Canvas c = new Canvas(bmpOriginal); 
		Paint paint = new Paint();       
		ColorMatrix cm = new ColorMatrix();         
		cm.setSaturation(0);        
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);         
		paint.setColorFilter(f);        
		c.drawBitmap(bmpOriginal, 0, 0, paint);    

		Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);   

		return bmpOriginal;      
	}

	/**
	 * Returns the index of the first entry whose width is within 5 of x or at least x, and whose
	 * height is within 5 of y or at least y. Callers pass the shorter side as x. For 600 by 800,
	 * entries 7 to 9 pass on width but fail on height, and entry 10 (612, 936) matches. When
	 * nothing matches, as for an x of 900, the result is 20.
	 */
	public static int PDF_Search_PaperSize(int x, int y) {
		int Size_Index = 20;

		for (int i =0;i < PaperSizeList.size();i++) {
			if ((SizeInRange(PaperSizeList.get(i).PaperSizeWidth_72DPI,x)) || (PaperSizeList.get(i).PaperSizeWidth_72DPI >= x)) {
				if ((SizeInRange(PaperSizeList.get(i).PaperSizeHeight_72DPI,y)) || (PaperSizeList.get(i).PaperSizeHeight_72DPI >= y)) {
					Size_Index = PaperSizeList.get(i).PaperSizeIndex;
					break;
				}
			}
		}

		return Size_Index;
	}

	/**
	 * The difference must be strictly less than 5: 595 and 599 match, 595 and 600 do not.
	 */
	public static boolean SizeInRange(int Size1, int Size2) {
		boolean result = false;

		final int AVAILABLE_RANGE = 5;

		if (Math.abs(Size1 - Size2) < AVAILABLE_RANGE) {
			result = true;
		}

		return result;
	}

	/**
	 * Holds one paper entry as five ints; the fields are package-private and are read directly by
	 * TIS_PDF_Page_Render and PDF_Search_PaperSize.
	 */
	public static class PaperSize {
		int PaperSizeIndex;
		int PaperSizeWidth_72DPI;
		int PaperSizeHeight_72DPI;
		int PaperSizeWidth;
		int PaperSizeHeight;

		public PaperSize(int index,int Width_72DPI,int Height_72DPI,int Width,int Height) {
			PaperSizeIndex = index;
			PaperSizeWidth_72DPI = Width_72DPI;
			PaperSizeHeight_72DPI = Height_72DPI;
			PaperSizeWidth = Width;
			PaperSizeHeight = Height;
		}
	}
}
