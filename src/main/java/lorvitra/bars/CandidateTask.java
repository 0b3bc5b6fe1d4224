/*
 * Runs one candidate decode as a Callable. It checks three scan states, builds a code from them
 * and hands an accepted code to the reader. call returns that BarCode or null. The states are
 * marked used once the build and the optional pattern filter succeed, so later tasks holding the
 * same states skip them.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class CandidateTask implements Callable
{
   private static final boolean DEBUG = false;
   private CodeValidator validator;
   private BarReader reader;
   private BarImageable image;
   private BarImageable separated;
   private int level;
   private ScanState startState;
   private ScanState endState;
   private ScanState centerState;
   private String pattern;
   /**
    * List that is handed to the validator along with each candidate.
    */
   private ArrayList results;
   private BarImageConfig hints;

   CandidateTask(CodeValidator codeValidator, BarReader reader,
                 BarImageable image, BarImageable separated,
                 int level, ScanState startState, ScanState endState,
                 ScanState centerState, String pattern, ArrayList results,
                 BarImageConfig hints)
   {
      this.validator = codeValidator;
      this.reader = reader;
      this.image = image;
      this.separated = separated;
      this.level = level;
      this.startState = startState;
      this.endState = endState;
      this.centerState = centerState;
      this.pattern = pattern;
      this.results = results;
      this.hints = hints;
   }

   public Object call()
   {
      BarCode code = null;
      CodeBuilder builder;

      // A state already consumed ends this candidate at once.
      if (startState.isUsed() || endState.isUsed() || centerState.isUsed())
      {
         return null;
      }

      // Only a compareWith result of exactly 1 lets the three states form a candidate.
      if (startState.compareWith(endState, centerState) != 1)
      {
         return code;
      }

      try
      {
         builder = new CodeBuilder(image, separated, level,
                                   startState, endState,
                                   centerState, hints);
         try
         {
            // A null or empty pattern turns the regex filter off. A string that fails the full
            // match, or any exception thrown here, drops the candidate and leaves the states
            // unmarked.
            if (pattern != null && pattern.length() != 0)
            {
               if (!builder.getCode().getString().matches(pattern))
               {
                  return null;
               }
            }
         }
         catch (Exception ignore) {return null;}

         // The states are consumed before validation, so a candidate the validator rejects still
         // uses them up.
         startState.markUsed();
         endState.markUsed();
         centerState.markUsed();

         BarCode candidate = builder.getCode();

         if (validator.accept(candidate, results))
         {
            reader.readListener(candidate);
            code = candidate;
         }
      }
      catch (DecodeException ignore){}

      return code;
   }
}
