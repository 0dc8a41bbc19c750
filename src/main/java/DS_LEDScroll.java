import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class DS_LEDScroll extends java.applet.Applet implements Runnable
 {
    Thread scrollThread; // Animator thread
    int status = 0;
    Font badgeFont=new Font("Helvetica",Font.BOLD,12);
    int width, height; // Dimensions of the applet
    int backgroundPixels []; // Background image
    int framePixels []; // Image data for the frame
    MemoryImageSource frameSource; // Frame data
    Image frameImage; // Image to display
    int frameCounter=0; // Number of frames since last GC
    long lastTime; // Last time in currentTimeMillis

    String ctext="Applet by Mark Rocchicci";
    String athor="mark.r@mail.example";
    int overMode=0;
    int siteNameWidth;
    String tguie="www.ledscroll.example";
    String descs="Don't remove Mark Rocchicci's credits line";

    String checkcredits=ctext+" ("+tguie+")";
    boolean hasOverText=false;
    boolean hasOverImage=false;
    Image offscreenImage;
    Graphics offGraphics;
    Image overImage=null;
    int overImageX, overImageY;
    int overImageWidth, overImageHeight;
    int okcred;
    int okauthor;
    int transc;
    int prevMouseX;
    /*This parameter is here for UI purpose*/
    String startMessage="LEDScroll started";
  // Some more parameters read from the html parameters
    boolean interactive; // Interactive mode (like it or not)
    boolean mouseInside=false;
    Font textFont; // Font to use
    String scrollText; // Text to scroll
    int textY; // Text Y position
    int textColor; // Text color
    int backgroundColor; // Background color
    int textMask[]; // Data for the mask
    int textWidth, textHeight; // Dimensions of the text
    int scrollX; // Current x position
    int scrollSpeed; // Scrolling speed
    int pause; // Wrap around pause in pixels
    int scrollWrap; // Wrap around size in pixels
    boolean backLoaded=true; // Is there a background image ?
  String regKey = "";
     java.net.URL regUrl;
     String regTarget = "_blank";
     String statusMessage = "Applet by Mark Rocchicci";
     java.net.URL siteUrl;
     boolean registered = false;
     byte regValidIp[], partBcode[];
    // Floating text
    String overText;
    Color foreg, backg;
    Font overTextFont;
    FontMetrics overTextMetrics;
    int posx, posy;
    /*F**
    * info
    */
         public String getAppletInfo() 
         {
            return
            "DS LEDScroll v1.0\nby Mark Rocchicci\nmark.r@mail.example\nwww.ledscroll.example";
         }


    /**
    * This method initializes the applet
    */
    public void init() 
    {
        
        checkCredits();
        showStatus("Please wait ...");
        siteNameWidth=getFontMetrics(badgeFont).stringWidth(tguie);
        width=size().width;
        height=size().height;
        verifyAuthor();
        framePixels=new int[width*height];
        frameSource=
        new MemoryImageSource(width,height,framePixels,0,width);

        // The offscreen graphics must exist before initOverText, which takes its font metrics from
        // offGraphics.
        offscreenImage=createImage(width,height);
        offGraphics=offscreenImage.getGraphics();
      /*Initialize floating text*/
        initOverText();
        /*Initialize Overimage*/
        initOverImage();
        
        // Over-layer code: 0 nothing, 1 floating text only, 2 floating image only, 3 text and then
        // image on top.
        if ((hasOverText==false)&&(hasOverImage==false)) overMode=0;
        else
          if ((hasOverText==true)&&(hasOverImage==false)) 
               overMode=1;
             else 
               if ((hasOverText==false)&&(hasOverImage==true))
                 overMode=2;
                  else overMode=3;
        readParams();
        checkRegistration();
        if( !loadBackground() )
            backLoaded=false;
        verifyNames();
        initScroller();
            // Rendering only starts (status 1) when verifyNames ran to the end and set transc;
            // otherwise paintFrame only draws "Error ...".
            if (transc==0xff000000) status=1;
    }
    /*F**
    * start
    */
    public void start() 
    {
        scrollThread=new Thread(this);
        scrollThread.start();
    }
    /*F**
    * stop
    */
    public void stop() 
    {
        if( scrollThread!=null )
        {
            scrollThread.stop();
            scrollThread=null;
        }
    }
    /*F**
    * run
    */
    public void run()
     {
            showStatus(startMessage);
            // Make sure the gc is cleaned up
            System.gc();
            // Read the first time
            Graphics g=getGraphics();
            
            lastTime=System.currentTimeMillis();

      while( scrollThread!=null )
          {
              if ((status==1))
               {
                 renderScroll();
               }
              paintFrame(g);
              
              pauseFrame();
                 // The post-increment triggers when the counter already reads 11, so a collection
                 // runs once every 12 frames.
                 if( frameCounter++>10 )
                {
                    System.gc();
                    frameCounter=0;
                  }
            }
    }
    /*F**
    * pauseFrame
    * 
    * Sleep the minimum time to reach 100 FPS
    */
    synchronized void pauseFrame()
    {
        long t =0;
        Thread.yield();
        getToolkit().sync();
        // Aims for one frame every 10 ms. If 7 ms have passed since the last frame it sleeps 3 ms;
        // if 12 ms have passed it still sleeps 1 ms so other threads get a turn.
        t =10-(System.currentTimeMillis()-lastTime);
        if( t >0 )
            try { Thread.sleep(t); } catch( InterruptedException e ) {}
        else
            try { Thread.sleep(1); } catch( InterruptedException e ) {}
        // The next frame's budget is measured from after the sleep, so rendering time counts
        // against the 10 ms.
        lastTime=System.currentTimeMillis();
    }
    /*F**
    * update
    * 
    */
     public void update(Graphics g) {} // Do not clear the screen
     /*F**
     * paintframe
     */
       void paintFrame(Graphics g)
     {
        // Centre of the applet, for example 150,50 for a 300x100 applet, used to place the badge.
        int sx = width>>1;
        int sy = height>>1;
        if (status==0)
            g.drawString("Error ...",10,10);
         else 
        {


        if (frameImage!=null)
            { 
              if (overMode==0)
                {
                  offGraphics.drawImage(frameImage,0,0,this);
                  offGraphics.setColor(Color.black);
                  // Black lines on rows and columns 0,1 of every 4-pixel step leave 2x2 lit dots
                  // in each 4x4 cell, which gives the LED look.
                  for (int i=0; i<height; i+=4)
                  {
                             offGraphics.drawLine(0,i,width,i);
                             offGraphics.drawLine(0,i+1,width,i+1);
                             for (int j=0; j<width; j+=4)
                                {
                               offGraphics.drawLine(j,0,j,height);
                               offGraphics.drawLine(j+1,0,j+1,height);
                                }
                   }
                }
              else    
              if (overMode==1)
                {
                  offGraphics.drawImage(frameImage,0,0,this);
                  offGraphics.setColor(Color.black);
                  for (int i=0; i<height; i+=4)
                  {
                             offGraphics.drawLine(0,i,width,i);
                             offGraphics.drawLine(0,i+1,width,i+1);
                             for (int j=0; j<width; j+=4)
                                {
                               offGraphics.drawLine(j,0,j,height);
                               offGraphics.drawLine(j+1,0,j+1,height);
                                }
                   }
                  drawOverText(offGraphics);
                }
              else if (overMode==2)
               {
                 offGraphics.drawImage(frameImage,0,0,this);
                  offGraphics.setColor(Color.black);
                  for (int i=0; i<height; i+=4)
                  {
                             offGraphics.drawLine(0,i,width,i);
                             offGraphics.drawLine(0,i+1,width,i+1);
                             for (int j=0; j<width; j+=4)
                                {
                               offGraphics.drawLine(j,0,j,height);
                               offGraphics.drawLine(j+1,0,j+1,height);
                                }
                   }
                offGraphics.drawImage(overImage,overImageX,overImageY,this);
               }
              else
               {
                 offGraphics.drawImage(frameImage,0,0,this);
                  offGraphics.setColor(Color.black);
                  for (int i=0; i<height; i+=4)
                  {
                             offGraphics.drawLine(0,i,width,i);
                             offGraphics.drawLine(0,i+1,width,i+1);
                             for (int j=0; j<width; j+=4)
                                {
                               offGraphics.drawLine(j,0,j,height);
                               offGraphics.drawLine(j+1,0,j+1,height);
                                }
                   }

                  drawOverText(offGraphics);
                  offGraphics.drawImage(overImage,overImageX,overImageY,this);
               }
           }
         // The badge shows only while the mouse is over the applet and no valid key was found. Its
         // 129x17 frame is centred on sx,sy.
         if (mouseInside==true&&registered==false)
           {
             offGraphics.setColor(Color.white);
             offGraphics.drawLine(sx-64,sy-8,sx+64,sy-8);
             offGraphics.drawLine(sx-64,sy+8,sx+64,sy+8);
             offGraphics.drawLine(sx-64,sy-8,sx-64,sy+8);
             offGraphics.drawLine(sx+64,sy-8,sx+64,sy+8);
             offGraphics.setColor(Color.blue);
             offGraphics.fillRect(sx-63,sy-7,127,15);
             offGraphics.setFont(badgeFont);
             offGraphics.setColor(Color.yellow);
             offGraphics.drawString(tguie,sx-(siteNameWidth>>1),sy+5);
           }
          g.drawImage(offscreenImage,0,0,this);
       }
     }
   /**
    * Never returns. Any caller that reaches it keeps rewriting the status line forever, so init
    * does not go on.
    */
   private final void warn()
     {
        while (true)
            showStatus(descs);
     }
    /*F**
    * mouseEnter
    */
    public final boolean mouseEnter(Event evt,int x,int y)
    {
       showStatus(statusMessage);
       // While the mouse is inside, automatic scrolling pauses in interactive mode and the badge
       // shows when no key is valid.
       mouseInside=true;
       return true;
    }
    /*F**
    * mouseExit
    */
     public final boolean mouseExit(Event evt,int x,int y)
    {
    
       mouseInside=false;
        showStatus("");
       return true;
    }
    /*F**
    * Scroll with the mouse movement
    */
   public final boolean mouseMove(Event evt,int x,int y)
    {
     if (interactive)
    {
         // Each horizontal mouse move shifts the text by one speed step, in the same direction as
         // the mouse. prevMouseX starts at 0.
         if( prevMouseX<x )
             scrollX+=scrollSpeed;
          else
             if (prevMouseX >x )
             scrollX-=scrollSpeed;
         prevMouseX=x;
    }
       mouseInside=true;
       return true;
    }
     
   /*F**
     * checkCredits
     * 
     * A lazy check of names
     */
    void checkCredits()
     {
       String credits = null; // Credits parameter
        credits=getParameter("credits");
        if (credits!=null)
              {
                // The credits parameter must equal checkcredits exactly. A missing or different
                // value ends in warn().
                if (!credits.equals(checkcredits))
                warn();
              }  else warn();
        okcred=1;
     }
    /*F**
     * verifyAuthor
     * 
     * A lazy check of names
     */
    void verifyAuthor()
     {
        int i;
        okauthor=1;
        {
            // Compares the first 11 characters of both strings. A match at any position, or okcred
            // still 0, ends in warn().
            for( i=0;i<11;i++)
            if (athor.charAt(i)==ctext.charAt(i)||(okcred==0))
            warn();
          }
        registered=false;
     }
    /*F**
    * verifyNames
    * 
    * A lazy check of names
    */
     void verifyNames()
     {
      int i;
      if (okcred==0||okauthor==0) warn();
     // Needs both strings to have at least 17 characters, or charAt throws.
     for (i=0;i<17;i++)
      {
        if (athor.charAt(i)==tguie.charAt(i))
            warn();
      }
     // This value is what init tests to enable rendering, so it takes effect only if the checks
     // below pass.
     transc=0xff000000;
     if((ctext.charAt(1)!='p')||(ctext.charAt(7)!='b')||
        (ctext.charAt(21)!='c')||(ctext.charAt(17)!='c')||
        (ctext.charAt(12)!='r')||(ctext.charAt(11)!='a'))
            warn();
    }
   /*F**
    * scaleImage
    * 
    * copy the pixelbuffer img into the buffer dest whith len X height dimension
    * using a crude nearest point scaling
    */
    
     int [] scaleImage(int dest[], int len, int height, int[] img,int imgWidth, int imgHeight)
    {
        int count=0;
        // The ratios
        double rw  = (double)imgWidth/len;
        double rh  = (double)imgHeight/height;
        int x, y;
        // Scale the image
        for( y=0;y<height;y++)
        {
            int srcY = (int)(y*rh);
            for( x=0;x<len;x++)
                dest[count++]=img[(int)(x*rw)+srcY*imgWidth];
        }
        return dest;
    }
    /*F**
    * loadbackground
    * 
    * loads an image into the pixel buffer. If the image size differs from
    * the applet size it is scaled
    */
    boolean loadBackground()
    {
        Image img; // Source image
        String imageName = null; // Image name parameter
        // Retrieve the image name
        imageName=getParameter("image");
        // No image defined, use a plain background
        if( imageName==null )
            return false;
        // Load the image
        img=loadImage(imageName);
        // Image failed to load, what can we do ?
        if (img==null)
        {
            showStatus("Error loading image ");
            return false;
        }
        // Retrieve image dimensions
        int w=img.getWidth(this);
        int h=img.getHeight(this);

        // Make room for the background
        backgroundPixels=new int[width*height];
        // If the image has the right size, read it directly, otherwise rescale
        if( w==width&&h==height )
        {
            // Load the image pixels
            if( !grabPixels(img,backgroundPixels,width,height) )
                return false;
        }
        else
        {
            // Make room for the source
            int tmpImg[]=new int[w*h];
            // Load the image pixels
            if( !grabPixels(img,tmpImg,w,h) )
                return false;
            // Scale the image
            backgroundPixels=scaleImage(backgroundPixels,
                                        width,
                                        height,
                                        tmpImg,
                                        w,
                                        h);
        }
        // We don't need the unscaled pixels any more, flush and free it
        img.flush();
        img=null;
          // I'm not sure, but this might help the garbage collector
        // or not ...
        System.gc();

        return true;
    }
    /*F**
    * loadImage
    * 
    * Loads an image from the network serve without trying it, if it success OK
    */
    Image loadImage(String name)
    {
        Image img;
        showStatus("Loading Image ...");
        MediaTracker tracker = new MediaTracker(this);
        java.net.URL imageUrl = null;
        // Try to load the image
        {
          try {
          imageUrl =new java.net.URL(getDocumentBase(),name);
           }catch(java.net.MalformedURLException ex) { return null; };
        }
        try
        {
            img=getImage(imageUrl);
            // Wait for it to load
            tracker.addImage(img,1);
            tracker.waitForID(1);
        }
        catch( InterruptedException e )
        {
            img=null;
        }
        // Something went wrong
        if( tracker.isErrorID(1) )
            img=null;

        return img;
    }
    /*F**
    * grabpixels
    * 
    * load the pixels of an image into the array pixels
    */
    boolean grabPixels(Image img,int pixels[],int len,int height)
    {
        PixelGrabber grabber=new PixelGrabber(img,0,0,len,height,
                        pixels,0,len);
        try
        {
            if( !grabber.grabPixels() )
            {
                showStatus("Image error");
                return false;
            }
        }
        catch( InterruptedException e )
        {
            showStatus("Image error");
            return false;
        }
        // Make sure the image was loaded properly
        if( (grabber.status()&ImageObserver.ABORT)!=0 )
        {
            showStatus("Image error");
            return false;
        }
        return true;
    }
    /*F**
     * parsecolor
     * 
    * Converts a six digit hex color value in Java color value
     */
    Color parseColor(String name,Color def)
    {
        Color col=def;
        String param;
        param=getParameter(name);
        // Only exactly six hex digits are accepted. Anything else keeps the default. Color(int)
        // ignores the top byte, so getRGB returns an opaque value, for example "00FF00" gives
        // 0xFF00FF00.
        if ((param!=null)&&(param.length()==6))
        {
            try {
                col=new Color(Integer.parseInt(param,16));
            }
            catch (NumberFormatException e) {}
        }
        return col;
    }
    /*F**
    * Fetch here the word parameters
    */
    void readParams()
    {
        String str;
        str =getParameter("text");
        if (str==null)
            scrollText="Applet by Mark Rocchicci";
        else scrollText=str;
        textColor=parseColor("textcolor",Color.red).getRGB();
        backgroundColor=parseColor("bgcolor",Color.black).getRGB();
        String fontName = getParameter("textfont");
        if( fontName==null )
            fontName = "Helvetica";
        int fontStyle=0;
        String tmp=getParameter("textstyle");
        if( tmp==null )
            fontStyle=Font.BOLD;
        else if( tmp.equalsIgnoreCase("PLAIN") )
            fontStyle=Font.PLAIN;
        else if( tmp.equalsIgnoreCase("BOLD") )
            fontStyle=Font.BOLD;
        else if( tmp.equalsIgnoreCase("ITALIC") )
            fontStyle=Font.ITALIC;
        else if( tmp.equalsIgnoreCase("BOLD ITALIC") )
            fontStyle=Font.BOLD+Font.ITALIC;
        else
            fontStyle=Font.BOLD;
        tmp=getParameter("textsize");
        int fontSize;
        // A textsize value, when given, must be a decimal integer.
        if( tmp==null )
            fontSize=64;
        else
            fontSize=Integer.parseInt(tmp);
        textFont=new Font(fontName,fontStyle,fontSize);
        str =getParameter("texty");
        if (str==null)
            textY=-10000;
        else 
       {
        textY=Integer.parseInt(str);
      }
    str =getParameter("speed"); 
    if (str==null) str="2";
       scrollSpeed=Integer.parseInt(str);

        // Make sure the value is valid
        scrollSpeed=scrollSpeed<1?1:scrollSpeed>4?4:scrollSpeed;
   str =getParameter("pause"); 
    if (str==null) str="50";
       pause=Integer.parseInt(str);
        // Make sure the value is valid
        pause=pause<0?0:pause>1000?1000:pause;
      
      str =getParameter("interactive");
    // Defaults to interactive. When the parameter is present, only "YES" (any case) keeps it on.
    if (str==null) interactive=true;
     else if (str.equalsIgnoreCase("YES"))
            interactive=true;
        else
            interactive=false;
  // The custom status message is taken only when a regkey parameter is present.
  statusMessage = ctext;
        String buffer = getParameter("regkey");
        if( buffer!=null )
        {
            regKey =buffer;
            buffer = getParameter("reglink");
            if( buffer!=null )
            {
                try { 
                regUrl=new java.net.URL("http://"+buffer); 
                } catch(java.net.MalformedURLException ex) {regUrl=null;}

                buffer = getParameter("regtarget");
                if( buffer!=null )
                    regTarget = buffer;
            }
            buffer = getParameter("regstatusmsg");
            if( buffer!=null )
                statusMessage = buffer;
        }
    }
    /*F**
    * init_scroller
    * 
    * Initialize the scroller
    */
    void initScroller()
    {
        // Make room for the background
        int bgSize=width*height;
        // Do we need to create a new data set ?
        if( !backLoaded )
        {
            backgroundPixels=new int[bgSize];
            // Initialize the background
            for( int i=0; i<bgSize; i++)
                backgroundPixels[i]=backgroundColor;
        }
        // Render the text
        renderText();
        // Put the text at the front
        scrollX=width;
        // The text is fully gone at -textWidth. The extra pause pixels leave the strip empty
        // before the text restarts at the right edge. With textWidth 400 and pause 50, it resets
        // once scrollX drops below -450.
        scrollWrap = textWidth+pause;
    }
    /*F**
    * render scroll
    * 
    * renders the scroller on the frame
    */
    void renderScroll()
    {
        int i;
        // Advance the scroll position
       
     if (interactive==false)
        scrollX-=scrollSpeed;
        else 
            {
          if( interactive&&(!mouseInside))
                scrollX-=scrollSpeed;                          
        }
             
        if( scrollX<-scrollWrap )
            scrollX=width;
        // Copy background
        for( i=0; i<width*height; i++)
            framePixels[i]=backgroundPixels[i];
        // Draw the scrolling text on the frame
        blitText(framePixels,scrollX,textY,width,height,textMask,
                 0,0,textWidth-1,textHeight-1,textWidth,textHeight);
        // And the the actual frame
        frameImage=createImage(frameSource);
    }
    /*F**
    * render text
    * 
    * renders the text on the frame
    */
    void renderText()
    {
        // Retrieve the width of the text
        Graphics appletGraphics=getGraphics();
        FontMetrics fm=appletGraphics.getFontMetrics(textFont);
        appletGraphics.dispose();
        textWidth=fm.stringWidth(scrollText);
        textHeight=fm.getHeight();
        // Make room for the text
        textMask=new int[textWidth*textHeight];
        MemoryImageSource textSource=
            new MemoryImageSource(textWidth,textHeight,
                      textMask,0,textWidth);
        // Create a temporary offscreen image
        Image textImage=createImage( textWidth,textHeight );
        Graphics g=textImage.getGraphics();
        // Clear the image
        g.setColor(Color.black);
        g.fillRect(0,0,textWidth,textHeight);
        // Set everything up for drawing the text
        g.setFont(textFont);
        // Baseline at about 5/8 of the line height. Height 80 gives 40+10=50.
        int y=(textHeight>>1)+(textHeight>>3);
        // Draw the text
        g.setColor(Color.white);
        g.drawString(scrollText,0,y);
        g.dispose();
        // Grab the text pixels
        PixelGrabber grabber = new PixelGrabber(textImage,0,0,
                        textWidth,textHeight,
                        textMask,0,textWidth);

        try {
            grabber.grabPixels();
        }
        catch( InterruptedException e ) {}
        // Ok, now generate the mask
        for( int i=0; i<textWidth*textHeight; i++)
        {
            // Only fully white pixels (blue byte 0xFF) become text. Antialiased edge pixels fall
            // back to background, so edges stay hard.
            int pix=textMask[i]&0xFF;
            if( pix==0xFF )
                textMask[i]=0xFF;
            else
                textMask[i]=0;
        }
        // Center the text
        if( textY==-10000 )
            textY=(height>>1)-(y>>1);
    }

    /*F**
    * blittext
    * 
    * blits the text mask onto the frame; pixels outside the text
    * are taken from the background
    */
    void blitText( int dest[],int x,int y,int bx,int by,int src[],
                   int sx,int sy,int sw,int sh,int srcWidth,int srcHeight)
    {
       
        int sn=0;    // Source offset
        int dn=0;    // Destination offset
        int rows=0;    //Rows to copy
        int cols=0;    //Colums to copy
        int rc=0;    // Row counter
        int cc=0;    // Columns Counter
       
        
        if( x>=width||y>=height )
            return;
           // Check the destination x coordinate
        if( x<0 )
        {
            // Text starting left of the frame skips its first -x source columns.
            sx+=-x;
            x=0;
            if( sx>sw )
                return;
        }
         // Check the destination y coordinate
        if( y<0 )
        {
            sy+=-y;
            y=0;
            if( sy>sh )
                return;
        }
       
        if( sx>=srcWidth ||sy>=srcHeight )
            return;
        
        if( sw<0 || sh<0 )
            return;
        if( sx<0 ) sx=0;
        if( sy<0 ) sy=0;
        if( sw>=width ) sw=srcWidth-1;
        if( sh>=height ) sh=srcHeight-1;
        
        rows=sh-sy+1;
        cols=sw-sx+1;
        
        // Clips the copy at the right and bottom edges. With bx 300, x 250 and 400 columns, only
        // 50 are copied.
        if( x+cols>=bx ) cols=bx-x;
        if( y+rows>=by ) rows=by-y;
        for( rc=0; rc<rows; rc++)
        {
            dn=(y+rc)*bx+x;
            sn=(sy+rc)*srcWidth+sx;
            for( cc=0; cc<cols; cc++)
            { 
                // Mask pixels get the text colour. The others are restored from backgroundPixels
                // at the same index, so dest and backgroundPixels must both be bx wide.
                if (src[sn+cc]==0x000000FF)
                dest[dn+cc]=textColor;
                else dest[dn+cc]=backgroundPixels[dn+cc];
            }
        }
        
    }
     /*F**
     * checkRegistration
     * 
     * calculate here byte that machs the regkey
     * 
     */
       void checkRegistration()
     {
     int bytecnt, b1, b2, skipos, skltr;
     byte b3;
     bytecnt = skltr = b3 = 0;
     String host = null;
     host = getDocumentBase().getHost();
     // Checked only when the page has a host and the key has more than 9 characters. b1 is the
     // length minus the 9 check characters. A 20-character key gives b1 11, skipos 4 and skltr 2.
     if( host.length()>0 && regKey.length()>9 )
     {
      b1 = regKey.length()-9;
      b2 = b1+9;
      regValidIp = new byte[b1];
      // Key characters 1..b1 form the host part, and partBcode holds a copy of the first b1+9
      // characters.
      regKey.getBytes(1,b1+1,regValidIp,0);
      partBcode = new byte[b2];
      regKey.getBytes(0,b2,partBcode,0);
      skipos = b1%7;
      skltr = b1%3;
      // Shifts each digit or letter forward by skipos, wrapping inside its own class, and swaps
      // '*' and '-' marks. The shift then steps by skltr modulo 7.
      for( int sky = 0; sky<b1; sky++ )
      {
       bytecnt = regValidIp[sky];
       b3 = (byte)(bytecnt + skipos);
       if( bytecnt>='0' && bytecnt<='9' )
       {
        if( b3>57 )
         b3 = (byte)(b3-10);
       }
       else if( bytecnt>='A' && bytecnt<='Z' )
       {
        if( b3>90 )
         b3 = (byte)(b3-26);
       }
       else if( bytecnt>='a' && bytecnt<='z' )
       {
        if( bytecnt+skipos>122 )
         b3 = (byte)(b3-26);
       }
       else if( bytecnt=='*' )
        b3 = (byte)'-';
       else if( bytecnt=='-' )
        b3 = (byte)'.';
       else
        b3 = regValidIp[sky];
       regValidIp[sky] = b3;
       skipos = (skipos+skltr)%7;
      }
      skipos = b1%7;
      skltr = b1%3;
      // Same shift schedule applied backwards to the transformed bytes. The results overwrite
      // partBcode positions 1..b1.
      for( int sky = 0; sky<b1; sky++ )
      {
       bytecnt = regValidIp[sky];
       b3 = (byte)(bytecnt - skipos);
       if( bytecnt>='0' && bytecnt <='9' )
       {
        if( b3<'0' )
         b3 = (byte)(b3+10);
       }
       else if( bytecnt>='A' && bytecnt<='Z' )
       {
        if( b3<'A' )
         b3 = (byte)(b3+26);
       }
       else if( bytecnt>='a' && bytecnt<='z' )
       {
        if( b3<'a' )
         b3 = (byte)(b3+26);
       }
       else if( bytecnt=='-' )
        b3 = (byte)'*';
       else if( bytecnt=='.' )
        b3 = (byte)'-';
       else
        b3 = regValidIp[sky];
       partBcode[sky+1] = b3;
       skipos = (skipos+skltr)%7;
      }
      // The host may match either the whole transformed text or that text without its first four
      // bytes. Keys of 4 or fewer such bytes get a one-byte placeholder.
      byte tmpVer[] = null;
      if (b1>4)
      {
         tmpVer = new byte[b1-4];
         for (int m=0;m<b1-4;m++)
          tmpVer[m]=regValidIp[m+4];
      }
      else
       tmpVer=new byte[1];

      // The 9 trailing characters must follow a fixed pattern that depends on b1, skltr and the
      // skipos value left by the second loop.
      if( partBcode[0]==partBcode[b1>>1] &&
       partBcode[1+b1]==partBcode[1] &&
       partBcode[1+b1+1]==partBcode[b1>>1] &&
       partBcode[1+b1+2]==(byte)('a'+skipos) &&
       partBcode[1+b1+3]==(byte)'-' &&
       partBcode[1+b1+4]==(byte)('z'-skltr) &&
       partBcode[1+b1+5]==(byte)('n'+skipos) &&
       partBcode[1+b1+6]==partBcode[1] &&
       partBcode[1+b1+7]==partBcode[b1] )
        if( host.equalsIgnoreCase(new String(regValidIp,0)) ||
         host.equalsIgnoreCase(new String(tmpVer,0)) )
         registered = true;
     }
     try
     {
      siteUrl = new java.net.URL("http://"+tguie);
     }
     catch( java.net.MalformedURLException ex )
       { siteUrl=null;};

    }
   /*F**
     * MouseDown
     * 
     * If not registered when mouse click open the top site,
    * otherwise act upon registration
     */
    public final boolean mouseDown(Event evt, int x, int y)
    {
                // Without a valid key, a click opens siteUrl in a new window. With one, it opens
                // regUrl if set, in regTarget.
                if( !registered )
                    getAppletContext().showDocument(siteUrl, "_blank");
                else if( regUrl!=null )
                {
                    if( regTarget!=null )
                    getAppletContext().showDocument(regUrl, regTarget);
                    else
                    getAppletContext().showDocument(regUrl);
               }
       return true;

    }
    
    /*F**
     * initOverText 
     * 
     * Initialize the top text
     */
    void initOverText()
    {
        String str = null;
        str=getParameter("overtext");
        int overTextWidth, overTextHeight, baseline;
        if (str!=null)
         {
            hasOverText=true;
            overText=str;
            foreg=parseColor("overtextcol",Color.white);
            backg=parseColor("overtextcols",Color.black);
            int OtFontStyle;
            String s=null;
            s=getParameter("overTextFont");
             if( s==null )
            s="Helvetica";
            String OtFontName=s;
          s=getParameter("overTextStyle");
            if( s==null )
                OtFontStyle=Font.PLAIN;
            else if( s.equalsIgnoreCase("PLAIN") )
                OtFontStyle=Font.PLAIN;
            else if( s.equalsIgnoreCase("BOLD") )
                OtFontStyle=Font.BOLD;
            else if( s.equalsIgnoreCase("ITALIC") )
                OtFontStyle=Font.ITALIC;
            else if( s.equalsIgnoreCase("BOLD ITALIC") )
                OtFontStyle=Font.BOLD+Font.ITALIC;
            else
                OtFontStyle=Font.PLAIN;
            s=getParameter("overTextSize");
            int OtFontSize;
            if( s==null )
                OtFontSize=16;
            else
                OtFontSize=Integer.parseInt(s);
            overTextFont=new Font(OtFontName,OtFontStyle,OtFontSize);
            // Relies on offGraphics, which init creates first.
            overTextMetrics=offGraphics.getFontMetrics(overTextFont);
            overTextWidth=overTextMetrics.stringWidth(overText);
            overTextHeight=overTextMetrics.getHeight();
            // Same 5/8 baseline offset as the scrolling text.
            baseline=(overTextHeight>>1)+(overTextHeight>>3);
            s=getParameter("overtextx");
            
            if( s==null )
                posx=(width>>1)-(overTextWidth>>1);
            else
                posx=Integer.parseInt(s);
            s=getParameter("overtexty");
            if( s==null )
                posy=(height>>1)-(baseline>>1);
            else
                posy=Integer.parseInt(s)+baseline;
        }
    }
    /*F**
     * drawtext
     * 
     * Draw the text
     */
    void drawOverText(Graphics g)
    {
        g.setFont(overTextFont);
        g.setColor(backg);
        /*Keep a good look*/
        g.drawString(overText,posx+1,posy+1);
        g.setColor(foreg);
        g.drawString(overText,posx,posy);
    }
    /*F**
     * initOvImage
     * 
     * Initialize a floater image
     */
    void initOverImage()
    {
        String imageName = null; // Image name parameter
         String str = null;
        // Retrieve the image name
        imageName=getParameter("OverImage");
        
        if( imageName!=null )
            overImage=loadImage(imageName);
        if ((overImage!=null))
         {
            hasOverImage=true;
            overImageWidth=overImage.getWidth(this);
            overImageHeight=overImage.getHeight(this);
            str=getParameter("OverImageX");
            if (str==null)
           {
             // Centred horizontally when no position is given. The same rule applies to Y below.
             overImageX=(width>>1)-(overImageWidth>>1);
          }
             else 
           { 
           // Integer.parseInt throws on a value that is not a decimal integer.
           overImageX=Integer.parseInt(str);
          }
            str=getParameter("OverImageY");
           if (str==null)
          {
            overImageY=(height>>1)-(overImageHeight>>1);
         }
            else { overImageY=Integer.parseInt(str); }
        }
  
    }
}
