/*
 * Prints release information from a command-line entry point. With "-v" as the first argument,
 * main writes a fixed report to standard output: a header, build metadata, a symbols line, then
 * one record per component giving its revision, date and tag. Any other arguments, or none, print
 * only the short version string from getVersion. Nothing here keeps state or reads the
 * environment; every value is a literal in the source. getVersion can also be called alone by
 * other code, and its result must stay in step with the version line of the long report, because
 * the two are separate literals.
 */
package com.sk;

/**
 * Provides version and build information for this release.
 * 
 */
public class Version { 
	/**
	 * Only the first argument is examined and any further arguments are ignored. An empty array
	 * takes the short path. The match is case-sensitive, so "-V" or "--v" also take the short
	 * path. A direct call of main(null) would throw NullPointerException at args.length.
	 */
	public static void main(String[] args) {
		// The length test has to come before args[0], or an empty array would throw
		// ArrayIndexOutOfBoundsException. Calling equals on the literal instead of on args[0]
		// means a null first element counts as a non-match rather than throwing.
		if (args.length > 0 && "-v".equals(args[0])) {
			System.out.println("SK Java Client - Version Info:");
			// The underline string ends in "\n" and println adds another line break, so exactly
			// one blank line separates the underline from the build metadata.
			System.out.println("------------------------------\n");
			// These metadata lines are fixed text and are not read from the build at run time, so
			// each release needs them edited by hand to stay accurate.
			System.out.println("Build Date: 2008-09-29 15:48:00");
			System.out.println("Built By: Administrator");
			// This version literal repeats the value returned by getVersion. If only one of them
			// is changed, "-v" and the default output will report different versions.
			System.out.println("Version: 4.0.3");
			System.out.println("Device:  zte_t6");
			System.out.println("Deriv:   atc");
			// The symbols line is printed exactly as written, empty entries between consecutive
			// commas included. Nothing in this class splits or checks it.
			System.out.println("Symbols: zte_t6,zte,filesystem,api_svg,api_wma20,api_jsr184,api_jsr179,pim,api_wma,api_wma11,api_mmapi,api_cldc11,api_midp20,support_video,no_sync_paint,,,,zte_t6");
			
			// Each component record follows one pattern. A leading "\n" gives a blank separator
			// line, the name goes on its own line, and version, date and tag each sit on a
			// tab-indented line. The first record therefore prints as blank line, name, then three
			// indented "key= value" lines.
			System.out.println("\nISKML\n\tversion= 1.15.2.20\n\tdate= Fri Sep 19 14:50:26 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nContentServer\n\tversion= 1.236.2.26\n\tdate= Mon Sep 29 13:13:22 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nInterpreterOperation\n\tversion= 1.17.2.2\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nMain\n\tversion= 1.126.2.8\n\tdate= Mon Sep 29 13:13:22 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nRuntimeError\n\tversion= 1.2\n\tdate= Thu Nov  1 19:55:10 2007\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nConnectorBase\n\tversion= 1.2.2.1\n\tdate= Thu Feb 28 12:22:05 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nConnectorController\n\tversion= 1.2.2.9\n\tdate= Wed Jun 25 12:47:42 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nConnectorMessage\n\tversion= 1.1.4.3\n\tdate= Thu Jun 26 16:46:14 2008\n\ttag= rel-4-0-3-1-20080929");
            // The different indentation and trailing spaces in the source do not affect the
            // output, because only the string literal is printed.
            System.out.println("\nFileConnector\n\tversion= 1.2.2.2\n\tdate= Fri Apr 11 14:21:21 2008\n\ttag= rel-4-0-3-1-20080929");            
			System.out.println("\nHttpConnector\n\tversion= 1.2.2.7\n\tdate= Thu Jun 26 16:46:14 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nLegacySMSConnector\n\tversion= 1.2.2.1\n\tdate= Sat Mar 15 13:32:42 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nMMSConnector\n\tversion= 1.2.2.3\n\tdate= Fri Apr 11 14:21:21 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nPoolObject\n\tversion= 1.2.2.2\n\tdate= Thu Mar  6 13:55:55 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nSMSConnector\n\tversion= 1.2.2.2\n\tdate= Thu Mar  6 13:55:55 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nHttpRequest\n\tversion= 1.1.2.1\n\tdate= Fri Mar 14 10:30:11 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nHttpResponse\n\tversion= 1.1.2.1\n\tdate= Fri Mar 14 10:30:11 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nServerHttpConnection\n\tversion= 1.1.2.3\n\tdate= Mon Mar 31 15:28:57 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nSocketHttpServer\n\tversion= 1.1.2.1\n\tdate= Fri Mar 14 10:30:11 2008\n\ttag= rel-4-0-3-1-20080929");
			// Records are printed in the order of these statements, not sorted by name. A new
			// component appears wherever its println is placed among the others.
			System.out.println("\nAstConstants\n\tversion= 1.1.4.3\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-1-20080929");        
			System.out.println("\nAstNode\n\tversion= 1.1.4.2\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nGenericCollectionImpl\n\tversion= 1.1.2.3\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nICollection\n\tversion= 1.1.2.3\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nIJSObject\n\tversion= 1.1.4.4\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nJSInterpreter\n\tversion= 1.1.4.41\n\tdate= Mon Sep 15 11:00:50 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nJSObjectImpl\n\tversion= 1.1.4.4\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nJSParser\n\tversion= 1.1.4.2\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nJSTokeniser\n\tversion= 1.1.4.3\n\tdate= Mon Mar 31 15:13:41 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nPVal\n\tversion= 1.1.4.1\n\tdate= Tue Dec 18 14:13:20 2007\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nPreProcessor\n\tversion= 1.1.4.1\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nStringObject\n\tversion= 1.1.4.1\n\tdate= Thu Jun 19 17:41:33 2008\n\ttag= rel-4-0-3-1-20080929");
			// Every record's revision, date and tag are independent literals. Sharing the same tag
			// text does not tie them together, so changing one record never changes another.
			System.out.println("\nVarStore\n\tversion= 1.1.4.20\n\tdate= Thu Sep 18 10:53:40 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nAppLoader\n\tversion= 1.3.18.12\n\tdate= Fri Jul 18 11:14:58 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nBufStatService\n\tversion= 1.9.2.1\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nCameraService\n\tversion= 1.3.22.1\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nChannelManagementService\n\tversion= 1.39.2.6\n\tdate= Wed Jun 25 08:33:53 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nDeviceService\n\tversion= 1.8.2.18\n\tdate= Thu Sep 18 15:28:10 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nIService\n\tversion= 1.9\n\tdate= Tue Oct  9 12:50:33 2007\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nLogService\n\tversion= 1.10.2.4\n\tdate= Tue Jul 15 11:04:41 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nMediaPlayerService\n\tversion= 1.79.2.27\n\tdate= Thu Jul 17 07:39:00 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nPIMService\n\tversion= 1.2.22.3\n\tdate= Thu Sep 25 13:50:47 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nQATestService\n\tversion= 1.1.4.3\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nSMSService\n\tversion= 1.24.2.2\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nSyncService\n\tversion= 1.2.2.6\n\tdate= Thu Sep 18 10:57:39 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nDialogHandler\n\tversion= 1.4.6.5\n\tdate= Fri Jun 27 13:34:01 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nIUIListener\n\tversion= 1.4\n\tdate= Thu Nov  1 19:55:11 2007\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nPageCreator\n\tversion= 1.1.4.7\n\tdate= Fri Sep 19 14:50:26 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nSKCommand\n\tversion= 1.13.2.3\n\tdate= Fri Sep 19 14:50:26 2008\n\ttag= rel-4-0-3-1-20080929");
			// From here the records follow the same pattern. A new record needs the leading "\n"
			// and the three tab-indented lines, or the blank-line separation and alignment of the
			// report break at that point.
			System.out.println("\nBaseComponent\n\tversion= 3.4.2.19\n\tdate= Wed Sep 24 13:39:36 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nBitmapFont\n\tversion= 3.7.2.2\n\tdate= Thu Feb 28 12:22:05 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nButton\n\tversion= 3.7.2.12\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nClientCanvas\n\tversion= 3.11.2.17\n\tdate= Mon Sep 29 12:22:29 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nContainer\n\tversion= 3.15.2.18\n\tdate= Fri Sep 19 14:50:26 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nEllipse\n\tversion= 1.1.2.6\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nIComponent\n\tversion= 3.4.2.5\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nIItemGroup\n\tversion= 3.1.22.1\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nImageComp\n\tversion= 1.1.4.5\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nInputField\n\tversion= 3.7.2.12\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nLabel\n\tversion= 1.4.4.7\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nLine\n\tversion= 1.1.2.5\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nList\n\tversion= 3.6.2.3\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nPage\n\tversion= 1.1.4.6\n\tdate= Fri Sep 19 14:50:26 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nPrimitive\n\tversion= 3.1.2.8\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nRectangle\n\tversion= 1.1.2.5\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nSVGImageComp\n\tversion= 1.1.2.3\n\tdate= Thu Feb 28 12:22:05 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nSoftKey\n\tversion= 1.1.2.2\n\tdate= Thu Sep 25 13:51:10 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nTicker\n\tversion= 3.4.2.9\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nVideoPlayer\n\tversion= 1.1.2.19\n\tdate= Wed Sep 17 13:06:39 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nBMPSaver\n\tversion= 1.1.4.1\n\tdate= Thu Feb 28 12:22:05 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nCameraUtil\n\tversion= 1.3\n\tdate= Tue Oct  9 12:50:33 2007\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nFormatDateUtil\n\tversion= 1.1.4.4\n\tdate= Tue Jun 24 14:15:06 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nHttpClient\n\tversion= 1.1.2.3\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nIResourceConsumer\n\tversion= 1.1.22.1\n\tdate= Thu Jun 19 17:41:32 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nImageUtil\n\tversion= 1.9\n\tdate= Tue Oct  9 12:50:33 2007\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nLanguageMap\n\tversion= 1.10\n\tdate= Tue Oct  9 12:50:33 2007\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nResourceCache\n\tversion= 1.3\n\tdate= Wed Jun 13 16:01:40 2007\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nResourceDescriptor\n\tversion= 1.18.2.2\n\tdate= Tue May  6 10:58:39 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nResourceManager\n\tversion= 1.22.2.20\n\tdate= Mon Sep 29 13:52:13 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nStringCodec\n\tversion= 1.1.4.3\n\tdate= Tue Jun 24 13:00:53 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nUpdateManager\n\tversion= 1.115.2.17\n\tdate= Mon Sep 29 13:52:13 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nIXMLParser\n\tversion= 1.1.2.1\n\tdate= Tue Jan 15 10:07:45 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nIXParserHandler\n\tversion= 1.1.2.1\n\tdate= Tue Jan 15 10:07:45 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nJWSParser\n\tversion= 1.1.2.5\n\tdate= Tue Jul 15 11:05:09 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nPushParser\n\tversion= 1.1.2.6\n\tdate= Tue Jul 15 11:05:09 2008\n\ttag= rel-4-0-3-1-20080929");
			System.out.println("\nXMLParserFactory\n\tversion= 1.1.2.5\n\tdate= Tue Jul 15 11:05:09 2008\n\ttag= rel-4-0-3-1-20080929");
			// This is the last record. The branch then ends without a trailer and main returns
			// normally. Write failures on System.out raise no exception, because PrintStream
			// records errors internally instead of throwing IOException.
			System.out.println("\nXParser\n\tversion= 1.1.2.4\n\tdate= Wed Jul  9 15:44:48 2008\n\ttag= rel-4-0-3-1-20080929");

		} else {
			// print main version number

			System.out.println(getVersion());
		}
	} 
	
	/**
	 * The method returns a constant string literal, so every call yields the same interned
	 * instance. It is static and the class has no fields, so callers need no Version object and
	 * there is nothing to initialise first.
	 */
	public static String getVersion() {
		return "4.0.3";
	}
}
