import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class ImageWarpCanvas extends Canvas implements Runnable,
        CommandListener {
    private final Command exitCommand = new Command("Выход", Command.EXIT, 4);
    private final Command playCommand = new Command("Воспроизвести ролик", Command.ITEM, 2);
    private final Command openCommand = new Command("Открыть",Command.ITEM, 1);
    private final Command toolsCommand = new Command("Инструменты",Command.ITEM, 1);
    private final Command openClipCommand = new Command("Открыть ролик", Command.ITEM, 2);
    private final Command saveClipCommand = new Command("Сохр. ролик", Command.ITEM, 2);
    private final Command stopClipCommand = new Command("Остан. ролик", Command.ITEM, 2);
    private final FaceDisasterMIDlet midlet;
    private Image sourceImage = null;
    private Image frames[]=new Image[10]; //Тут хранятся 10 фреймов эффекта
    private int frameIndex=0,maxFrameIndex=0,resumeFrame=0; //Другие переменные корректировки эффекта
    private boolean framesWrapped=false; //10 фреймов заполнены
    private int[] sourcePixels; //Массив пикселей источника изображения
    private int[] targetPixels; //Массив пикселей целевого изображения

    private int cursorX=20,cursorY=20,anchorX=20,anchorY=20; //Положение курсора и якоря. Нужно ли рисовать якорь
    private boolean drawingLine=false;
    private Image currentImage; //Текущее изображение
    private Image toolImage; //Изображение, выбранного инструмента
    private int toolWidth, toolHeight; //Размеры изображения инструмента
    public int screenWidth; //ширина и высота экрана.
    public int screenHeight; //ширина и высота экрана.
    private boolean playing=false;
    private Image displayImage;
    private Display display;
    private long lastFrameTime=0;
    private Random random=new Random();
    private int stepCount=0,stepsTaken=0,stepTarget=0;
    private boolean needNewStep=true,forward=true;
    private int imageWidth=0,imageHeight=0;

    private RecordStore recordStore;
    String recordName="";
    private List savedList,toolsList;
    private boolean listShowing=false,toolMode=false;
    //открыть базу данных (создается, если ее нет)
    private void openStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true); //открыть базу данных
        } catch (RecordStoreException e) {
            throw new RuntimeException("Cannot open database; reason: " + e);
        }
    }

    //закрыть базу данных
    private void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new RuntimeException("Cannot close Database; reason: " + e);
        }
    }

    // пытается открыть существующую базу данных, если безуспешно,
    //создает новую и возвращает истину
    private boolean openOrCreateStore(String name) {
        // Returns true only when the store had to be created. Either way the store is left closed.
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            closeStore();
            return false; //База данных была найдена; не было необходимости, чтобы создать его
        }
        catch (RecordStoreNotFoundException e) //не удалось открыть существующую базу данных
        {
            //создать новую пустую базу данных для хранения приложения
            try
            {
                recordStore = RecordStore
                        .openRecordStore(name, true);
                closeStore();
                return true; //создание базы данных успешно, и надо было создать его
            }
            catch (RecordStoreException f) //этого не следовало ожидать
            {
                throw new RuntimeException("Cannot create database " + f);
            }
            catch (IllegalArgumentException f) //этого не следовало ожидать
            { throw new RuntimeException("Cannot create database " + f); }
        }
        catch (RecordStoreException e) {
            throw new RuntimeException("Cannot create database " + e );
        }
    }

    //получить количество записей базы данных
    private int getRecordCount()
    {
        int count;
        try {
            count=recordStore.getNumRecords();
        }
        catch (RecordStoreNotOpenException e){throw new RuntimeException("Cannot open database");}

        return count;
    }
    //считывает запись record [] номер бд
    // Возвращает данные как строку
    // Возвращает пустую строку, если номер бд недопустим
    private String readRecord(int recordId)
    {
        String record;

        try {
            byte[] recordBytes = recordStore.getRecord(recordId);
            // trim drops the space that loadImage appends to the stored path.
            record = new String(recordBytes).trim();
        } catch (InvalidRecordIDException e) { // запись не существует
            record = "";
        }
        catch (RecordStoreException e) {//не удалось прочитать запись базы данных
            throw new RuntimeException("Cannot read from database ");
        }

        return record;
    }
    //записывает записи data и возвращает ID записи
    private int writeRecord(String data)
    {
        int recordId;

        try {
            //должно преобразовать строку к ByteArray ...
            byte[] recordBytes = data.getBytes();

            //Вставка записи и запись recordId
            //новая запись для дальнейшей ссылки.
            recordId = recordStore.addRecord(recordBytes,0,recordBytes.length);
        }
        catch (RecordStoreException e) //не удалось записать в базу данных
        { throw new RuntimeException("Cannot write to database "); }

        return recordId; //новый номер бд для дальнейшей ссылки.
    }
    ImageWarpCanvas(FaceDisasterMIDlet midlet) {//конструктор
        this.midlet=midlet;

        //включить полноэкранный режим
        setFullScreenMode(true);
        screenWidth=getWidth(); //ширина и высота экрана.
        screenHeight=getHeight();
        display=Display.getDisplay(midlet); //содержит ссылку на MIDlet, вызывающий приложение
        //отображение для управления над содержимым экрана

        //добавить команды
        addCommand(playCommand);
        addCommand(openCommand);
        addCommand(toolsCommand);
        addCommand(exitCommand);
        addCommand(openClipCommand);
        addCommand(saveClipCommand);

        setCommandListener(this); //add a listener for these commands

        openStore("omezeni"); //открыть или создать базу данных
        // An empty store gets four records holding "0". Record ids start at 1, so record 1 holds
        // the last picture path. Records 2-4 must parse as integers, or the constructor throws
        // NumberFormatException.
        if (getRecordCount()<=0){
            writeRecord("0");
            writeRecord("0");
            writeRecord("0");
            writeRecord("0");
        }
        midlet.path=readRecord(1); //прочитать путь последней загруженной картинки.
        //записи 2-4 только проверяются разбором числа
        Integer.parseInt(readRecord(2));
        Integer.parseInt(readRecord(3));
        Integer.parseInt(readRecord(4));
        closeStore();  //закрыть базу данных
    }

    public final void loadImage(String path) {
        //тут загружается изображение. Если успешно, обновление экрана.
        try {
            // == compares references, so only the same String instance as the literal "automa"
            // selects the picture packaged in the jar.
            if (path=="automa") {//Не открывать диалоговое окно, а открыть картинку с диска (*.jar)
                sourceImage = Image.createImage("/img.jpg");
            } else {
                FileConnection fconn = (FileConnection)Connector.open(path, Connector.READ);
                InputStream is = fconn.openInputStream();
                sourceImage = Image.createImage(is);
                is.close();
                fconn.close();

            }

            setFullScreenMode(true);
            screenWidth=getWidth(); //ширина и высота экрана.
            screenHeight=getHeight();
            //считать изображение во временный массив
        {
            int w = sourceImage.getWidth();
            int h = sourceImage.getHeight();
            int newW,newH,curInt;
            int x,y;
            newW=screenWidth;
            newH=screenHeight;
            sourcePixels = new int[w * h];
            // targetPixels is sized for the full screen. If newH is cut below, createRGBImage only
            // uses its first newW*newH entries.
            targetPixels = new int[newW*newH];
            sourceImage.getRGB(sourcePixels, 0, w, 0, 0, w, h);
            curInt=w*100/newW; //высчитать коофициент масштабирования для изображения
            // curInt is the source-to-screen width ratio in percent. w=480 on a 240-wide screen
            // gives 200, so every second source pixel is taken. The height is cut when the last
            // sampled row would lie past the end of the source array.
            if ((newH-2)*curInt/100*w>sourcePixels.length) newH=sourcePixels.length/w*100/curInt;
            for(y = 0; y<newH; y++){
                for(x=0; x<newW; x++){
                    targetPixels[x+y*newW] = sourcePixels[x*curInt/100 + y*curInt/100*w]; //высчитываем каждую точку
                }
            }

            Image scaledImage = Image.createRGBImage(targetPixels, newW, newH,true);
            //создать целевое изображение ..
            imageWidth=scaledImage.getWidth();
            imageHeight=scaledImage.getHeight();
            // sourcePixels stays untouched as the read side of the rotation, while targetPixels
            // receives the turned picture.
            sourcePixels=new int[imageWidth*imageHeight];
            targetPixels=new int[imageWidth*imageHeight];
            scaledImage.getRGB(sourcePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            scaledImage.getRGB(targetPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            // A landscape picture is turned so it is taller than wide. The index walks source
            // columns from right to left, and each column becomes one target row of imageHeight
            // pixels.
            if (imageWidth>imageHeight){  //если в гориз. ориентации, повернуть на 90градусов против часовой стрелки
                int index=0;
                for(x = imageWidth-1; x >= 0; x--){
                    for(y = 0; y < imageHeight; y++){
                        targetPixels[index] = sourcePixels[x + y*imageWidth];index++;
                    }
                }
                curInt=imageWidth;imageWidth=imageHeight;imageHeight=curInt; //поменять местами ширину и высоту
                displayImage=Image.createRGBImage(targetPixels, imageWidth, imageHeight, false);
                scaledImage=displayImage;
            }
            cursorX=imageWidth/2;
            cursorY=imageHeight/2;
            // Slot 0 keeps the unwarped picture, and frameIndex=1 sends the first warp to slot 1.
            currentImage=scaledImage;frames[0]=currentImage;frameIndex=1;

        }sourceImage = null;
            openStore("omezeni");
            //правильно перезаписать запись с новым путем
            byte[] firstRecord;
            try
            {
                // The path is padded with a space, which readRecord trims off again. Record 1
                // exists because the constructor fills an empty store with four records.
                firstRecord = (midlet.path+" ").getBytes();
                recordStore.setRecord(1, firstRecord, 0, firstRecord.length);
            }
            catch (RecordStoreException e)
            {
                throw new RuntimeException("Cannot write to database");
            }
            closeStore();
            repaint(); //обновить экран
        } catch (IOException e) {
            midlet.showError(e);
        } catch (Exception e) {
            e.printStackTrace();
            midlet.showError(e);
        }
    }//loadImage end

    protected final void paint(Graphics g) {
        //Заливка фона черным цветом
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // run() waits until 100 ms after this stamp before asking for the next paint, so playback
        // shows at most about ten frames per second.
        lastFrameTime=System.currentTimeMillis();
        if (playing){
            //запомнить время отрисовки кадра
            lastFrameTime=System.currentTimeMillis();
            //вывести текущий кадр на экран
            g.drawImage(frames[frameIndex], 0, 0, Graphics.TOP|Graphics.LEFT);
            //Обязательные расчеты для"перемотки" фреймов
            if (needNewStep){ do stepTarget=1+random.nextInt()%3; while (stepTarget<=0); //Новый случайный шаг
                needNewStep=false; stepCount=0;stepsTaken=0;forward=true;
            }
            //Пока не сделано нужное число колебаний
            if (stepCount<5-stepTarget){
                //Если идем вперед по фреймам
                if (forward){
                    //Если сделали ещё не всё оборотов
                    if(stepsTaken<stepTarget){
                        frameIndex++; //СДелать один шаг
                        if (frameIndex>maxFrameIndex){//
                            frameIndex=0;// Если достигли границы, то вернуться к началу
                        }
                        if (frameIndex<0) {frameIndex=maxFrameIndex;} //тоже самое, но двигаясь назад
                        stepsTaken++; //шаг сделан
                    } else {
                        forward=false; //если шаги вперед сделаны, то начать движение назад
                        stepCount++;
                    }
                } else { //Иначе идем назад
                    if (stepsTaken>0){
                        frameIndex--; //сделать один шаг назад
                        if (frameIndex>maxFrameIndex){ //контроль границ
                            frameIndex=0;
                        } if (frameIndex<0) {frameIndex=maxFrameIndex;} //контроль границ
                        stepsTaken--; //один оборот сделали назад
                    } else forward=true; //Если больше некуда идти, начать заного
                }
            } else needNewStep=true; //конец оборота
            // обновить отображение
            display.callSerially(this);
        } else { //если воспроизведение не нужно
            //Draw the current image or the string requesting a load
            if (currentImage != null) g.drawImage(currentImage, 0, 0, Graphics.TOP|Graphics.LEFT); else {
                //Если изображение еще не загружено
                g.setColor(0x00FFFFFF);
                g.drawString("Подождите.", screenWidth/2, screenHeight/2-40, Graphics.BASELINE|Graphics.HCENTER);
                g.drawString("Изменяется размер",screenWidth/2, screenHeight/2-20, Graphics.BASELINE|Graphics.HCENTER);
                g.drawString("изображения до",screenWidth/2, screenHeight/2, Graphics.BASELINE|Graphics.HCENTER);
                g.drawString("размеров экрана.",screenWidth/2, screenHeight/2+20, Graphics.BASELINE|Graphics.HCENTER);
            }
            //Нарисовать курсор и якорь
            if (!listShowing) {
                if (toolMode){
                    g.drawImage(toolImage,cursorX,cursorY,Graphics.TOP|Graphics.LEFT);
                } else {
                    g.setColor(0, 255, 100); //зеленый цвет для курсора
                    g.fillRect(cursorX - 2, cursorY - 2, 5, 5); //отобразить курсор на экране.
                    if (drawingLine) {
                        g.drawLine(anchorX, anchorY, cursorX,cursorY);//нарисовать линию между Anchor и Cursor
                    }
                }
            }
        }
    }

    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public final void keyPressed(int keyCode) {
        //обработка нажатий клавиш
        int gameAction = getGameAction(keyCode);
        //A hardware key was pressed
        //проверка на то, что на экране список рекордов.
        if (!listShowing) {
            if (!toolMode) {
                switch (gameAction) {
                    case UP:
                        // The cursor stays within 20..size-21 so the ±20-pixel warp band fits.
                        // With imageHeight 320, cursorY stays in 20..299.
                        cursorY -= 5; if (cursorY < 20) {
                            cursorY = 20;
                        }
                        repaint();
                        break;

                    case DOWN:
                        cursorY += 5;
                        if (cursorY > imageHeight - 21) {
                            cursorY = imageHeight - 21;
                        }
                        repaint();
                        break;

                    case LEFT:
                        cursorX -= 5;
                        if (cursorX < 20) {
                            cursorX = 20;
                        }
                        repaint();
                        break;

                    case RIGHT:
                        cursorX += 5;
                        if (cursorX > imageWidth - 21) {
                            cursorX = imageWidth - 21;
                        }
                        repaint();
                        break;

                    case FIRE:
                        // The first FIRE sets the anchor. The second applies the warp from anchor
                        // to cursor and stores the result as a frame.
                        if (drawingLine) {
                {
                    int endX = cursorX;
                    int y;
                    int endY = cursorY;
                    int index;
                    int w,h;
                    int size;
                    w=currentImage.getWidth();
                    h=currentImage.getHeight();
                    // After a rotation, currentImage carries the swapped size, which matches the
                    // length of the pixel arrays.
                    imageWidth=w;
                    imageHeight=h;
                    size = w*h;
                    currentImage.getRGB(sourcePixels, 0, w, 0, 0, w, h); //Исходные пиксели
                    for(index = 0; index < size; index++) targetPixels[index] = sourcePixels[index]; //предыдущие пиксели
                    // The horizontal pass only touches the 40 rows from anchorY-20 to anchorY+19.
                    // The cursor clamps in the arrow cases keep these rows, and the ±20 columns,
                    // inside the pixel arrays.
                    int k,sY=(anchorY-20)*w,fY=(anchorY+20)*w;
                    if (endX > anchorX) {
                        k = 25*(endX - anchorX);
                        for (index = sY; index < fY; index += w) {
                            // Each row is shifted by a parabola in its distance d from anchorY.
                            // The displacement is k*d/100*d/100 with k=25*dx, which is about
                            // dx*d*d/400. With dx=10, the anchor row (d=0) ends at cursorX. Rows
                            // at d=±20 get 250*20/100*20/100=10 subtracted, so they end back at
                            // anchorX and the bend fades out at the band edges.
                            endX = cursorX - k*(index/w - anchorY)/100*(index/w - anchorY)/100;
                            // c is the stretch of the 20-pixel margin in percent. Moving the edge
                            // by 10 gives c=100*30/20=150, so source offsets are taken as
                            // y*100/150 and 30 target pixels are filled from 20 source pixels.
                            int c = 100*(endX - anchorX + 20)/20;
                            for (y = 0; y < (endX-anchorX+20); y++)
                                targetPixels[index+anchorX-20+y] = sourcePixels[index+anchorX-20+y*100/c];
                            for (y = 0; y < (endX-anchorX+20); y++)
                                targetPixels[index+endX+y*100/c] = sourcePixels[index+anchorX+y];}}
                    else {
                        k = 25*(anchorX - endX);
                        for (index = sY; index < fY; index += w) {
                            endX = cursorX + k*(index/w - anchorY)/100*(index/w - anchorY)/100;
                            int c = 100*(anchorX - endX + 20)/20;
                            for (y = 0; y < (anchorX-endX+20); y++)
                                targetPixels[index+anchorX+20-y] = sourcePixels[index+anchorX+20-y*100/c];
                            for (y = 0; y < (anchorX-endX+20); y++)
                                targetPixels[index+endX-y*100/c] = sourcePixels[index+anchorX-y];}}
                    // Pressing FIRE twice without moving the cursor gives a lens instead of a
                    // drag. A square of 2*radius source pixels around the point is doubled in both
                    // directions and clipped to a circle of radius 2*radius.
                    if ((anchorX == endX) && (anchorY == endY)) {
                        // radius is a fifteenth of the width: a 240-wide image gives 16, so the
                        // lens circle has radius 32.
                        int targetX, sourceRow, targetY, radius = imageWidth/15;
                        int rowShift = -radius;
                        // The centre is kept at least 2*radius+1 from each border so the doubled
                        // square stays inside the arrays.
                        endX = ((endX < 2*radius)?(2*radius + 1):endX);
                        endX = endX > (w-2*radius)?(w-2*radius-1):endX;
                        endY = ((endY < 2*radius)?(2*radius + 1):endY);
                        endY = endY > (h-2*radius)?(h-2*radius-1):endY;
                        for (y = endY-radius; y < endY+radius; y++) {
                            // rowShift starts at -radius and grows by one per source row, so
                            // targetY=2*y-endY-radius. Successive source rows land two target rows
                            // apart, and each is written to targetY and targetY+1.
                            targetX = endX-2*radius; sourceRow = y*w; targetY = y+rowShift;
                            for (int i = endX-radius; i < endX + radius; i++) {
                                // radius*4*radius is (2*radius) squared, the squared radius of the
                                // lens. Pixels outside it keep the dragged result.
                                if ((targetX-endX)*(targetX-endX) + (targetY-endY)*(targetY-endY) < radius*4*radius)
                                    targetPixels[(targetY*w+targetX)] = sourcePixels[(sourceRow+i)];
                                if ((targetX-endX)*(targetX-endX) + (targetY+1-endY)*(targetY+1-endY) < radius*4*radius)
                                    targetPixels[((targetY+1)*w+targetX)] = sourcePixels[(sourceRow+i)]; targetX++;
                                if ((targetX-endX)*(targetX-endX) + (targetY-endY)*(targetY-endY) < radius*4*radius)
                                    targetPixels[(targetY*w+targetX)] = sourcePixels[(sourceRow+i)];
                                if ((targetX-endX)*(targetX-endX) + (targetY+1-endY)*(targetY+1-endY) < radius*4*radius)
                                    targetPixels[(targetY+1)*w+targetX] = sourcePixels[(sourceRow+i)];
                                targetX++;}
                            rowShift++;}}
                    //По окончании, причесать изображения, заменив текущее и рисунок первоисточника и вывести его на экран
                    currentImage = Image.createRGBImage(targetPixels, w, h, false);
                    // The vertical pass must read the horizontally warped picture, so the new
                    // image is read back before it starts.
                    currentImage.getRGB(sourcePixels, 0, w, 0, 0, w, h);//во временный массив текущие пиксели изображения
                    for(index = 0; index < size; index++) targetPixels[index] = sourcePixels[index]; //предыдущие пиксели
                    // The vertical pass bends the 41 columns around cursorX (x2 included), not
                    // around anchorX.
                    int x1 = cursorX - 20, x2 = cursorX + 20;
                    if (cursorY > anchorY) {
                        k = 25*(cursorY - anchorY);
                        for (y = x1; y < x2+1; y++) {
                            endY = cursorY - k*(y - cursorX)/100*(y - cursorX)/100;
                            int c = 100*(endY-anchorY+20)/20;
                            for (index = 0; index < (endY-anchorY+20); index++)
                                targetPixels[y+(anchorY-20+index)*w] = sourcePixels[y+(anchorY-20+index*100/c)*w];
                            for (index = 0; index < (endY-anchorY+20); index++)
                                targetPixels[y+(endY+index*100/c)*w] = sourcePixels[y+(anchorY+index)*w];}}
                    else {
                        k = 25*(anchorY - cursorY);
                        for (y = x1; y < x2+1; y++) {
                            endY = cursorY + k*(y - cursorX)/100*(y - cursorX)/100; int c = 100*(anchorY-endY+20)/20;
                            for (index = 0; index < (anchorY-endY+20); index++)
                                targetPixels[y+(anchorY+20-index)*w] = sourcePixels[y+(anchorY+20-index*100/c)*w];
                            for (index = 0; index < (anchorY-endY+20); index++)
                                targetPixels[y+(endY-index*100/c)*w] = sourcePixels[y+(anchorY-index)*w];}}
                    //по окончании возвратить рисунок на экран как текущий.
                    currentImage = Image.createRGBImage(targetPixels, w, h, false);
                    // frames is a ring of 10 slots. After slot 9, the next warp overwrites slot 0,
                    // which held the unwarped picture. framesWrapped marks that all 10 slots hold
                    // frames.
                    frames[frameIndex]=currentImage;frameIndex++;
                    if (frameIndex>9) { //Задаем, что если дошли до конца, то вернуться на начало
                        frameIndex = 0;
                        framesWrapped=true; //все 10 кадров заполнены
                    }
                }
                        drawingLine = false;
                    } else {
                        drawingLine = true;
                        anchorX = cursorX;
                        anchorY = cursorY;
                    }
                    repaint();
                    break;
                }
            } else {
                switch (gameAction) {
                    case UP:
                        cursorY -= 5;
                        if (cursorY < 0) cursorY = 0;
                        repaint();
                        break;
                    case DOWN:
                        cursorY += 5;
                        // In tool mode the whole tool image is kept inside the picture.
                        if (cursorY > imageHeight-toolHeight) cursorY = imageHeight-toolHeight;
                        repaint();
                        break;
                    case LEFT:
                        cursorX -= 5;
                        if (cursorX < 0) cursorX = 0;
                        repaint();
                        break;
                    case RIGHT:
                        cursorX += 5;
                        if (cursorX > imageWidth-toolWidth) cursorX = imageWidth-toolWidth;
                        repaint();
                        break;
                    case FIRE:
                        int[] toolPixels=new int[toolWidth*toolHeight];
                        toolImage.getRGB(toolPixels, 0, toolWidth, 0, 0, toolWidth, toolHeight);
                        for (int x=cursorX;x<cursorX+toolWidth;x++){
                            for(int y=cursorY; y<cursorY+toolHeight; y++){
                                // A hex string longer than six digits means the top (alpha) byte
                                // is non-zero. Fully transparent tool pixels are therefore skipped
                                // and the picture shows through.
                                if (Integer.toHexString(toolPixels[(y-cursorY)*toolWidth+(x-cursorX)]).length()>6)
                                { targetPixels[(x+y*imageWidth)] = toolPixels[(y-cursorY)*toolWidth+(x-cursorX)]; }
                            }
                        }
                        currentImage = Image.createRGBImage(targetPixels, imageWidth, imageHeight, false);
                        // The pasted tool replaces the last stored frame instead of adding one.
                        // (frameIndex+9)%10 is frameIndex-1 with wrap, e.g. 0 gives 9.
                        frames[(frameIndex+9)%10]=currentImage;
                        toolMode=false;
                        // Tool mode lets the cursor reach 0, but the warp needs 20 pixels of room
                        // on each side, so the cursor is pulled back into 20..size-21.
                        cursorX=Math.max(20, Math.min(cursorX, imageWidth-21)); //курсор обратно в границы деформации
                        cursorY=Math.max(20, Math.min(cursorY, imageHeight-21));
                        repaint();
                        break;

                }
            }
        }
    } //keyPressed() event end

    public final void run() {
        int ms;
        do {
            // Spins on the thread that runs callSerially until 100 ms have passed since paint
            // stamped lastFrameTime, then requests the next frame.
            ms=(int)(System.currentTimeMillis() - lastFrameTime); } while (ms<100);
        repaint(); }

    private void loadToolImage(int index){
        display.setCurrent(this); toolMode=true; drawingLine=false; playing=false; listShowing=false;
        // List index n loads /toolimgn.png, so the nine list entries map to toolimg0..toolimg8 in
        // list order.
        try{ toolImage = Image.createImage("/toolimg" + index + ".png"); } catch (Exception e) { } toolWidth=toolImage.getWidth();
        toolHeight=toolImage.getHeight();
        // scale is 320/imageWidth in hundredths. For imageWidth 240 it is 133, so a 64-pixel tool
        // becomes 64*100/133=48 pixels. A 320-wide image keeps the tool at its own size.
        int scale=32000/imageWidth; //высчитать масштаб
        int[] originalPixels=new int[toolWidth*toolHeight]; toolImage.getRGB(originalPixels, 0, toolWidth, 0, 0, toolWidth, toolHeight);
        int originalWidth=toolWidth; toolWidth=toolWidth*100/scale; toolHeight=toolHeight*100/scale;
        int[] toolPixels=new int[toolWidth*toolHeight];
        for(int x=0; x<toolWidth; x++){
            for(int y=0; y<toolHeight; y++){
                toolPixels[x+y*toolWidth] = originalPixels[x*scale/100 + y*scale/100*originalWidth]; //высчитываем каждую точку
            }
        }
        toolImage = Image.createRGBImage(toolPixels, toolWidth, toolHeight, true);
        cursorX=1; cursorY=1; repaint();
    }

    public final boolean saveFrames(){
        //перейти в режим отображения.
        display.setCurrent(this);
        //процедура сохранения всех кадров в ролик по имени recordName
        if (recordName.length()<=0){return false;} //Не удается сохранить без имени
        int lastFrame;
        int[] pixels = new int[imageWidth*imageHeight];
        // Only the unwarped slot 0 filled means there is nothing to save.
        if (frameIndex==1 && !framesWrapped) return false; //Ничего не записано
        if (framesWrapped)  { lastFrame=9; } else lastFrame=frameIndex-1;
        // Deleting the old store first makes record ids start at 1 again. Frame z then lands in
        // record z+1, the order loadRecord reads them back in.
        try { RecordStore.deleteRecordStore(recordName); } catch (RecordStoreException e) { } //ролик с тем же именем заменяется
        openOrCreateStore(recordName); //создать базу данных ролика, если ее нет
        // openOrCreateStore leaves the store closed, so it is opened again before writing.
        openStore(recordName);
        int z;
        for(z=0;z<=lastFrame;z++){
            frames[z].getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            try
        {  //при ошибке записи вернуть false
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); DataOutputStream os = new DataOutputStream(bytes);
            // Record layout: width, height, then width*height ARGB ints, all big-endian through
            // DataOutputStream. A 240x320 frame takes 8+307200 bytes.
            os.writeInt(imageWidth); os.writeInt(imageHeight);
            for (int a=0; a<pixels.length;a++) {
                os.writeInt(pixels[a]);
            }
            //Вставка новой записи
            recordStore.addRecord(bytes.toByteArray(),0, bytes.toByteArray().length);
        }
        catch (RecordStoreNotFoundException e) { return false;} //Не удается сохранить в базу данных
        catch (RecordStoreException e) { return false;} //Не удается сохранить в базу данных
        catch (IOException e) { return false; }
        } //for end
        closeStore();
        return true;
    } //saveFrames() end

    private void showRecordList(){
        int index;String name;
        // Fewer than three stores means there is no clip besides the two application stores
        // removed below.
        if (RecordStore.listRecordStores().length<3) return;
        listShowing=true; //переключить на isShowing список
        savedList = new List("Ролики", List.IMPLICIT, RecordStore.listRecordStores(), null);
        // The stores "ReD" and "omezeni" are removed from the list so only clip stores are
        // offered.
        index=0;name=savedList.getString(index);
        while (!name.equals("ReD")) { index++;name=savedList.getString(index); } savedList.delete(index);
        index=0;name=savedList.getString(index);
        while (!name.equals("omezeni")) { index++;name=savedList.getString(index);} savedList.delete(index);
        savedList.setCommandListener(this); //додать listener команды на список

        display.setCurrent(savedList); //отобразить список
    }

    private void loadRecord(int index){
        display.setCurrent(this); //переключить на Canvas's isShowing
        openStore(savedList.getString(index)); //открыть базу данных (новый) или создать
        //считывание записи во временный массив
        byte[] record;
        ByteArrayInputStream bytes;
        DataInputStream in;
        int count=0; int[] pixels = null;
        try{
            count=getRecordCount();
            for(int i=0;i<count;i++){
                if (recordStore.getRecord(i+1)!=null){
                record = recordStore.getRecord(i+1);

                bytes = new ByteArrayInputStream(record);
                in = new DataInputStream(bytes);
                imageWidth=in.readInt(); imageHeight=in.readInt();
                // The pixel count is the record length minus the 8-byte header, divided by 4:
                // 307208 bytes give 76800 pixels.
                pixels=new int[(record.length-8)/4];// - 8 байт заголовка - w and h integers
                for (int c=0; c<pixels.length;c++) {
                    pixels[c]=in.readInt();
                }
                frames[i]=Image.createRGBImage(pixels, imageWidth, imageHeight, false);

                bytes.reset();
                in.close();
                }
            }

        } catch (IOException e){
            e.printStackTrace();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
        closeStore();

        sourceImage = null;
        // frameIndex becomes the number of frames read, so startPlayback counts them as written.
        // With 10 frames, maxFrameIndex becomes 9.
        frameIndex=count;
        maxFrameIndex=0;
        framesWrapped=false; resumeFrame=0;
        sourcePixels=new int[pixels.length];
        // The last frame's pixels become the working array, so further warps and tools continue
        // from it.
        targetPixels=pixels;
        cursorX=20; cursorY=20;      //установить куча переменных равных значений при запуске
        anchorX=20; anchorY=20;
        drawingLine=false;
        currentImage=frames[count-1];
        playing=false;
        displayImage=currentImage;
        lastFrameTime=0;
        stepCount=0;
        stepsTaken=0;
        stepTarget=0;
        needNewStep=true;
        forward=true;

        startPlayback(); //...и пуск ролика.
    }

    private void startPlayback(){
        //проверка, что записан хотя бы один кадр
        if (frameIndex==1 && !framesWrapped) return;
        // resumeFrame is the last written slot. Stopping playback shows it and continues writing
        // after it.
        playing=true; resumeFrame=(frameIndex+9)%10;
        // maxFrameIndex limits the stepping in paint to the filled slots.
        if (framesWrapped) { maxFrameIndex=9; } else maxFrameIndex=frameIndex-1;
        frameIndex=0;
        // While playing, only the stop and exit commands remain.
        removeCommand(playCommand);
        addCommand(stopClipCommand);
        removeCommand(openCommand);
        removeCommand(toolsCommand);
        removeCommand(openClipCommand);
        removeCommand(saveClipCommand);

        repaint();
    }

    public final void commandAction(Command c, Displayable d) {
        // In tool mode every command, including a list selection, only shows a note until FIRE
        // pastes the tool and clears toolMode.
        if (toolMode){
            Alert al = new Alert("Заметка");
            al.setString("Нажмите 5 чтобы вставить. После этого можно использовать команды меню.");
            al.setTimeout(Alert.FOREVER);
             display.setCurrent(al);
            return;
        }
        if ((d.equals(savedList) && (c==List.SELECT_COMMAND))) loadRecord(savedList.getSelectedIndex());
        if ((d.equals(toolsList) && (c==List.SELECT_COMMAND))) loadToolImage(toolsList.getSelectedIndex());
        if (c == playCommand) startPlayback();
        if (c == stopClipCommand) {
            playing=false;
            drawingLine = false;
            addCommand(openCommand);
            addCommand(playCommand);
            addCommand(toolsCommand);
            addCommand(openClipCommand);
            if (!listShowing)addCommand(saveClipCommand);
            removeCommand(stopClipCommand);
            currentImage=frames[resumeFrame];
            // If the resumed slot was 9, the next write goes to slot 0 and all 10 slots count as
            // filled.
            frameIndex=(resumeFrame+1)%10; if (frameIndex==0) framesWrapped=true;
            repaint();
        }
        if (c == openCommand) { //"Open" command selected from menu

            sourceImage = null;

            //set a variety of variables equal to initial values
            frameIndex=0;
            maxFrameIndex=0;
            framesWrapped=false;
            resumeFrame=0;
            cursorX=20; cursorY=20;
            anchorX=20; anchorY=20;
            drawingLine=false;
            currentImage=null;
            playing=false;
            displayImage=null;
            lastFrameTime=0;
            stepCount=0;
            stepsTaken=0;
            stepTarget=0;
            needNewStep=true;
            forward=true;
            listShowing=false;
            midlet.selectImage(); //вызов диалогового окна для выбора изображения.
        }
        if (c == toolsCommand) {
            String[] elementStrings = new String[9];
            elementStrings[0] = "Сигарета";
            elementStrings[1] = "Волшебник";
            elementStrings[2] = "Глаз";
            elementStrings[3] = "Sony Ericsson";
            elementStrings[4] = "Рога";
            elementStrings[5] = "Вопрос";
            elementStrings[6] = "Усы";
            elementStrings[7] = "Звезды";
            elementStrings[8] = "Сердечки";
            toolsList = new List("Инструменты", List.IMPLICIT, elementStrings, null);
            toolsList.setCommandListener(this);
            display.setCurrent(toolsList);
        }

        if (c == openClipCommand) showRecordList();

        if (c == saveClipCommand){ //нажата команда Save Сlip
            // frameIndex counts the unwarped slot 0, so 2 means at least one warp has been stored.
            if (frameIndex>=2 || framesWrapped){//хоть 1 кадр записан (получим 2 проверкой, с учетом 1-ого (исходного)
                ImageSaveScreen saveScreen = new ImageSaveScreen(this);
                display.setCurrent(saveScreen); //отобразить экран пользователя, чтобы принять
                //любой выборка или ввод
            }
        }
        if (c == exitCommand) midlet.destroyApp(false); //Exit command selected
    } //commandAction() end
}
