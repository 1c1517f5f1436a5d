/*
 * Supplies a fixed ascending list of 96 display scaling values from 1 to 4800, with steps that
 * widen as the values grow.
 */
package unnamed;

public class ScaleValues {

	//display scaling values from 1 to 4800
			public static Integer[] getScaleValues(){

				// A new array is built on every call, so a caller may change the one it gets
				// without affecting later calls.
				Integer[] scaleValues = new Integer[96];		 	
			 	// Steps of 1 from 1 to 10.
			 	scaleValues[0]=(1);
			 	scaleValues[1]=(2);
			 	scaleValues[2]=(3);
			 	scaleValues[3]=(4);
			 	scaleValues[4]=(5);
			 	scaleValues[5]=(6);
			 	scaleValues[6]=(7);
			 	scaleValues[7]=(8);
			 	scaleValues[8]=(9);
			 	scaleValues[9]=(10);
			 	// From 12 to 96 the steps widen from 2 to 8.
			 	scaleValues[10]=(12);
			 	scaleValues[11]=(15);
			 	scaleValues[12]=(18);
			 	scaleValues[13]=(20);
			 	scaleValues[14]=(24);
			 	scaleValues[15]=(28);
			 	scaleValues[16]=(32);
			 	scaleValues[17]=(36);
			 	scaleValues[18]=(40);
			 	scaleValues[19]=(48);
			 	scaleValues[20]=(56);
			 	scaleValues[21]=(64);
			 	scaleValues[22]=(72);
			 	scaleValues[23]=(80);
			 	scaleValues[24]=(88);
			 	scaleValues[25]=(96);
			 	// From 100 to 200 in steps of 10, with 144 placed between 140 and 150.
			 	scaleValues[26]=(100);
			 	scaleValues[27]=(110);
			 	scaleValues[28]=(120);
			 	scaleValues[29]=(130);
			 	scaleValues[30]=(140);
			 	scaleValues[31]=(144);
			 	scaleValues[32]=(150);
			 	scaleValues[33]=(160);
			 	scaleValues[34]=(170);
			 	scaleValues[35]=(180);
			 	scaleValues[36]=(190);
			 	scaleValues[37]=(200);
			 	// From 220 to 500 in steps of 20 to 40, including 330, 360 and 390.
			 	scaleValues[38]=(220);
			 	scaleValues[39]=(240);
			 	scaleValues[40]=(260);
			 	scaleValues[41]=(280);
			 	scaleValues[42]=(300);
			 	scaleValues[43]=(330);
			 	scaleValues[44]=(360);
			 	scaleValues[45]=(390);
			 	scaleValues[46]=(400);
			 	scaleValues[47]=(440);
			 	scaleValues[48]=(480);
			 	scaleValues[49]=(500); 
			 	// From 550 to 800 in steps of 50.
			 	scaleValues[50]=(550);
			 	scaleValues[51]=(600);
			 	scaleValues[52]=(650);
			 	scaleValues[53]=(700);
			 	scaleValues[54]=(750);
			 	scaleValues[55]=(800); 
			 	// From 900 in steps of 100, ending with 4800 at index 95.
			 	scaleValues[56]=(900);
			 	scaleValues[57]=(1000);
			 	scaleValues[58]=(1100);
			 	scaleValues[59]=(1200);
			 	scaleValues[60]=(1300);
			 	scaleValues[61]=(1400); 
			 	scaleValues[62]=(1500);
			 	scaleValues[63]=(1600);
			 	scaleValues[64]=(1700);
			 	scaleValues[65]=(1800);
			 	scaleValues[66]=(1900);
			 	scaleValues[67]=(2000);
			 	scaleValues[68]=(2100);
			 	scaleValues[69]=(2200);
			 	scaleValues[70]=(2300);
			 	scaleValues[71]=(2400);
			 	scaleValues[72]=(2500);
			 	scaleValues[73]=(2600);
			 	scaleValues[74]=(2700);
			 	scaleValues[75]=(2800);
			 	scaleValues[76]=(2900);
			 	scaleValues[77]=(3000);
			 	scaleValues[78]=(3100);
			 	scaleValues[79]=(3200);
			 	scaleValues[80]=(3300);
			 	scaleValues[81]=(3400);
			 	scaleValues[82]=(3500);
			 	scaleValues[83]=(3600);
			 	scaleValues[84]=(3700);
			 	scaleValues[85]=(3800);
			 	scaleValues[86]=(3900);
			 	scaleValues[87]=(4000);
			 	scaleValues[88]=(4100);
			 	scaleValues[89]=(4200);
			 	scaleValues[90]=(4300);
			 	scaleValues[91]=(4400);
			 	scaleValues[92]=(4500);
			 	scaleValues[93]=(4600); 
			 	scaleValues[94]=(4700);
			 	scaleValues[95]=(4800);
			 	
				return scaleValues;
			}
		
		
}
